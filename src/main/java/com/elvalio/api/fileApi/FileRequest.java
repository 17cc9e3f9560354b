/*
 * Describes one transfer: the url, a type, form data, and either files to upload or a destination
 * file for a download, with the callback that receives its outcome. Callers fill
 * FileRequestBuilder and call build; the compressor later fills preparedFiles through
 * prepareFiles. toString gives a multi-line dump for logging.
 */
package com.elvalio.api.fileApi;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

final class FileRequest {
    String url;
    RequestType type;
    Map<String, File> uploadFiles;
    Map<String, String> formData;
    File downloadDest;
    Map<String, File> preparedFiles;
    ApiCallback callback;
    boolean allowRetry;

    /**
     * Copies uploadFiles into a new Hashtable so that compression can swap files without touching
     * the caller's map; Hashtable throws NullPointerException on a null file, and a null
     * uploadFiles also throws.
     */
    final void prepareFiles() {
        preparedFiles = new Hashtable<>();

        for (String name : uploadFiles.keySet()) {
            File file = uploadFiles.get(name);
            preparedFiles.put(name, file);
        }
    }

    /**
     * Adds sections only for the parts that are set, so a download shows its destination and an
     * upload lists its files.
     */
    @Override
    public String toString() {
        String output = url + "\n" +
                "requestType=" + type + "\n";


        if (formData != null) {
            output += "*******************form Data******************************\n";

            for (String formKey : formData.keySet()) {
                String formValue = formData.get(formKey);
                output += formKey + "   " + formValue + "\n";
            }

            output += "*********************************************************\n";
        }

        if (uploadFiles != null) {
            output += "********************uploading files*******************************\n";

            for (String formKey : uploadFiles.keySet()) {
                File file = uploadFiles.get(formKey);
                output += formKey + "   " + file + "\n";
            }

            output += "**********************************************************\n";
        }

        if (downloadDest != null) {
            output += "Download dest file :" + downloadDest.getAbsolutePath();
        }

        return output;
    }

    static final class FileRequestBuilder {
        String url;
        RequestType type;
        Map<String, File> uploadFiles;
        Map<String, String> formData;
        File downloadDest;
        ApiCallback callback;
        boolean allowRetry;

        public FileRequestBuilder() {
        }

        /**
         * Copies every field except preparedFiles, which stays null until prepareFiles runs.
         */
        final FileRequest build() {
            FileRequest request = new FileRequest();
            request.type = type;
            request.callback = callback;

            request.downloadDest = downloadDest;
            request.uploadFiles = uploadFiles;
            request.url = url;
            request.formData = formData;
            request.allowRetry = allowRetry;

            return request;
        }
    }


}
