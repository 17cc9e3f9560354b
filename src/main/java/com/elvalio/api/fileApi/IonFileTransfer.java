package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs HTTP file uploads and downloads through the Ion library
 */


class IonFileTransfer {

    String tag = "IonRequest";
    int timeout = 60000; // Connecting & reading timeout for request.
    boolean debug;

    private static IonFileTransfer instance;

    private IonFileTransfer() {
    }

    static IonFileTransfer getInstance() {
        if (instance == null) {
            synchronized (IonFileTransfer.class) {
                if (instance == null)
                    instance = new IonFileTransfer();
            }
        }
        return instance;
    }


    /*Stores content-lengths corresponding to file being downloaded*/
    private Map<File, Long> contentLengths = new HashMap<>();
    static Context context;


    /**
     * context set.
     *
     * @param context app context
     */
    static void init(Context context) {
        IonFileTransfer.context = context;
    }


    /**
     * clears context variable
     */
    static void clearContext() {
        IonFileTransfer.context = null;
    }


    //Downloads a file through Ion library.
    final void downloadFile(FileRequest fileRequest) {

        // Blocks the calling thread until the whole response body is held in memory, so it must
        // run off the main thread.
        String url = fileRequest.url;
        Map<String, String> postParams = fileRequest.formData;
        Builders.Any.B request = Ion.with(context).load(url).setTimeout(timeout);
        final File downloadDest = fileRequest.downloadDest;
        final ApiCallback callback = fileRequest.callback;
        if (postParams != null) {
            for (String key : postParams.keySet()) {
                request.setBodyParameter(key, postParams.get(key));
            }
        }
        Log.i(tag, "makeSynchronizedFileDownloadRequest: \n" + fileRequest.toString());
        /*Caching content-length upon response header*/
        request.onHeaders(headersResponse -> cacheContentLength(downloadDest, headersResponse));
        // Progress looks up the content length cached by the header callback, keyed by the
        // destination file.
        request.progress((downloaded, total) -> reportDownloadProgress(downloadDest, callback, downloaded, total));
        try {
            Future<Response<byte[]>> responseFuture = request.asByteArray().withResponse();
            Response<byte[]> response = responseFuture.get();
            // Only a content type equal to this string after trimming is read as a key=value
            // status reply. Any other value, even with different spacing or charset, is saved as
            // the file.
            String contentType = response.getHeaders().getHeaders().get("content-type");
            if (contentType != null && contentType.trim().equals("text/html;charset=UTF-8")) {
                String result = parseKeyValueResponse(new String(response.getResult()));
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.getInt("status");
                // Statuses 106 and 109 are reported as an expired nonce. Any other status in a
                // text reply goes to onError.
                if (status == 106 || status == 109) {
                    callback.onNonceExpired();
                } else {
                    callback.onError(new Exception("Unknown exception with status code = " + status));
                }
            } else {
                // saveToFile returns null when downloadDest is null, and that null is passed to
                // onSuccess as is; a failed write goes to onError below.
                String downloadedFilePath = saveToFile(downloadDest, response.getResult());
                callback.onSuccess(downloadedFilePath);
                Log.i(tag, "File saved to :" + downloadedFilePath);
            }
        } catch (Exception e) {
            // Any failure, including an unparsable text reply or a missing integer status, ends in
            // onError.
            callback.onError(e);
        }
    }


    /**
     * caches content length with associated file
     *
     * @param destinationFile destination file
     * @param headersResponse represents http response headers
     */
    private void cacheContentLength(File destinationFile, HeadersResponse headersResponse) {
        // Stores -1 when the header is absent or cannot be parsed, which turns off progress for
        // that file. Only the text before the first space is parsed, so "2048 bytes" caches 2048.
        String contentLength = headersResponse.getHeaders().get("content-length");
        try {
            if (contentLength != null) {
                if (contentLength.contains(" ")) {
                    int i = contentLength.indexOf(" ");
                    contentLength = contentLength.substring(0, i);
                }
                long length = Long.parseLong(contentLength);
                contentLengths.put(destinationFile, length);
            } else
                contentLengths.put(destinationFile, -1L);
        } catch (Exception e) {
            contentLengths.put(destinationFile, -1L);
            Log.i(tag, "Cannot parse content-length :" + contentLength, e);
        }
    }


    /**
     * reports download progress percentage using registered callback
     *
     * @param destinationFile file used to look up the cached content length
     * @param callback        to report progress to
     * @param downloaded      download no. of bytes
     * @param total           total no. of bytes to download
     */
    private void reportDownloadProgress(File destinationFile, ApiCallback callback, long downloaded, long total) {
        // A cached length replaces the total passed in. For example, 512 bytes of a cached 2048
        // reports 25. A cached -1 suppresses progress even when the total is known.
        if (contentLengths.containsKey(destinationFile) && contentLengths.get(destinationFile) != null) {
            total = contentLengths.get(destinationFile);
        }
        if (total != -1)
            callback.onProgress((int) ((downloaded * 100) / total));
    }


    /**
     * stores downloaded bytes to the destination file.
     *
     * @param destinationFile A file object to fetch absolute file path from
     * @param responseBytes   downloaded file bytes. can also be raw json response
     * @return absolute file path of cached file
     */
    private static String saveToFile(File destinationFile, byte[] responseBytes) throws IOException {
        // Overwrites destinationFile. Returns null when it is null, and throws when the write
        // fails.
        try {
            InputStream inputStream = new ByteArrayInputStream(responseBytes);
            if (destinationFile != null) {
                try (FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                    outputStream.flush();
                    outputStream.close();
                }
                inputStream.close();
                return destinationFile.getAbsolutePath();
            } else
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /* Uploads files to server */
    final void uploadFile(FileRequest fileRequest, boolean isImageUpload) {
        String url = fileRequest.url;
        Map<String, String> formData = fileRequest.formData;
        // The same flag decides which map RequestWorker later cleans up. Image uploads send
        // preparedFiles; other uploads send uploadFiles.
        Map<String, File> files = isImageUpload ? fileRequest.preparedFiles : fileRequest.uploadFiles;
        ApiCallback callback = fileRequest.callback;
        Builders.Any.B builder = Ion.with(context).load(url).setTimeout(timeout);
        Log.i(tag, "makeSynchronizedFileUploadRequest: \n" + fileRequest.toString());
        if (formData != null) {
            for (String key : formData.keySet()) {
                builder.setMultipartParameter(key, formData.get(key));
            }
        }
        if (files != null) {
            for (String partName : files.keySet()) {
                File file = files.get(partName);
                // getMimeType yields null for an unrecognized extension or on failure, and that
                // null is passed on as the part's type.
                builder.setMultipartFile(partName, getMimeType(file), file);
            }
        }
        builder.uploadProgress((uploaded, total) -> notifyProgress(callback, uploaded, total));
        try {
            Future<String> responseFuture = builder.asString();
            String rawResponse = responseFuture.get();
            if (debug)
                Log.i(tag, String.valueOf(rawResponse));
            String result = parseKeyValueResponse(rawResponse);
            JSONObject jsonResponse = new JSONObject(result);
            int statusCode = jsonResponse.getInt("status");
            // Every status other than 106 and 109, whatever its value, reaches onSuccess with the
            // parsed reply as a JSON string.
            if (statusCode != 106 && statusCode != 109) {
                callback.onSuccess(jsonResponse.toString());
                Log.i(tag, "Uploaded successfully with response = " + result);
            } else
                callback.onNonceExpired();
        } catch (Exception e) {
            Log.e(tag, "error ", e);
            callback.onError(e);
        }
    }


    /**
     * notifies upload progress through ApiCallback#onProgress
     *
     * @param callback ApiCallback
     * @param uploaded Uploaded bytes
     * @param total    Total bytes to upload
     */
    private static void notifyProgress(ApiCallback callback, long uploaded, long total) {
        // When the total is unknown (-1), the raw uploaded byte count is reported instead of a
        // percentage.
        if (total != -1)
            callback.onProgress((int) ((uploaded * 100L) / total));
        else callback.onProgress((int) uploaded);
    }


    /**
     * Utility method to fetch mime type from associated file object
     *
     * @param file source file
     * @return mimetype of file e,g an image
     */
    private static String getMimeType(File file) {
        try {
            // Converting to a file URL lets MimeTypeMap pick out the extension. The result is null
            // for an unknown extension.
            String fileUrl = file.toURI().toURL().toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Converts key value response to json.
     *
     * @param keyValueResponse raw server response
     * @return key value pairs in json format
     */
    static String parseKeyValueResponse(String keyValueResponse) throws JSONException {
        // "<br>" and "<br/>" act as separators like commas. Values stay strings, and org.json
        // getInt still reads numeric strings. For example, "status=0<br>nonce=ab" gives
        // {"status":"0","nonce":"ab"}.
        keyValueResponse = keyValueResponse.trim();
        keyValueResponse = keyValueResponse.replaceAll("\n", "");
        keyValueResponse = keyValueResponse.replaceAll("<br>", ",");
        keyValueResponse = keyValueResponse.replaceAll("<br/>", ",");

        String response[] = keyValueResponse.split(",");

        JSONObject jsonResponse = new JSONObject();

        /*keeps track of number of times any key has appeared
         * Key[occurance] pair is set. Occurrence of any key is set
         * during first occurrence of that key*/
        Map<String, Integer> keyOccurrenceMap = new HashMap<>();
        for (String aResponse : response) {
            // Pieces without exactly one "=" are dropped. That includes "a=b=c" and "key=", since
            // split discards the trailing empty value.
            if (aResponse.trim().equals("")) continue;
            String keyValue[] = aResponse.trim().split("=");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                // The first repeat of a key turns its string into a two-element array, and later
                // repeats append to it. For example, f=a,f=b,f=c gives ["a","b","c"].
                if (keyOccurrenceMap.get(key) == null) {
                    jsonResponse.put(key, value);
                    keyOccurrenceMap.put(key, 1);
                } else {
                    Integer occurrences = keyOccurrenceMap.get(key);
                    if (occurrences == 1) {
                        String firstValue = jsonResponse.getString(key);
                        JSONArray valueArray = new JSONArray();
                        valueArray.put(firstValue);
                        valueArray.put(value);
                        jsonResponse.put(key, valueArray);
                    } else {
                        JSONArray arrayObject = jsonResponse.getJSONArray(key);
                        arrayObject.put(value);
                        jsonResponse.put(key, arrayObject);
                    }
                    if (occurrences != null)
                        keyOccurrenceMap.put(key, occurrences + 1);
                }
            }
        }
        return jsonResponse.toString();
    }
}
