/*
 * File helpers for attachments. They derive extensions and MIME types from content or file URIs
 * and from plain paths, copy bytes into a destination file, format sizes for display, build the
 * FileProvider authority and create receive folders nested under AppUtils' storage directory. The
 * path helpers split on the last dot or slash anywhere in the string.
 */
package com.elvalio.revechatsdk.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.elvalio.revechatsdk.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private static String TAG = "FileUtils";

    /**
     * A content URI goes through the resolver's MIME type and MimeTypeMap back to an extension;
     * any other URI is read from its path as a file URL. getScheme() is dereferenced, so the URI
     * must carry a scheme.
     */
    public static String getExtensionFromUri(Context context, Uri uri) {
        String extension;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final ContentResolver contentResolver = context.getContentResolver();
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(contentResolver.getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri
                    .fromFile(new File(uri.getPath())).toString());
        }
        return extension;
    }

    /**
     * Example: "photo.final.JPG" gives "JPG" with its case kept, "notes." gives an empty string,
     * and a path with no dot gives null.
     */
    public static String getFileExtension(final String filePath) {
        String extension = null;
        if (filePath.lastIndexOf(".") != -1) {
            extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        }
        return extension;
    }

    /**
     * A content URI returns the resolver's type unchanged. Otherwise only pdf, txt, doc and docx
     * are recognized, case-insensitively, with docx sharing the msword type, and anything else
     * returns null.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            AppLogger.logDebug(TAG, "Scheme is not content uri");
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri
                    .fromFile(new File(uri.getPath())).toString());
            AppLogger.logDebug(TAG, "extention:" + fileExtension);

            if (fileExtension.equalsIgnoreCase("pdf")) {
                mimeType = "application/pdf";
            } else if (fileExtension.equalsIgnoreCase("txt")) {
                mimeType = "text/plain";
            } else if (fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx")) {
                mimeType = "application/msword";
            }
        }

        return mimeType;
    }

    /**
     * Lower-cases the extension before the MimeTypeMap lookup, so "A.PNG" and "a.png" match alike.
     * No dot or an unknown extension gives null.
     */
    public static String getMimeTypeFromName(final String filePath) {
        String extension;
        String mimeType = null;

        if (filePath.lastIndexOf(".") != -1) {
            extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        return mimeType;
    }

    /**
     * With no slash, lastIndexOf gives -1 and the +1 makes it 0, so the whole string is returned.
     */
    public static String getFileName(final String filePath) {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Copies in 1 KB chunks. FileOutputStream creates or truncates dst, and try-with-resources
     * closes both streams even when an error is rethrown.
     */
    public static void copyUriToFile(Context context, Uri src, String dst) throws FileNotFoundException, IOException {

        try (InputStream in = context.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which the > 0 test stops on.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The same chunked copy, here between two filesystem paths.
     */
    public static void copyFile(String src, String dst) throws IOException {

        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Uses decimal steps of 1000, with exp taken as the floor of log base 1000 to pick the prefix
     * letter. Example: 1500 gives exp 1 and "1.5 KB", while 2,500,000 gives exp 2 and "2.5 MB".
     * Values below 1000, negatives included, print raw with B. String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1000) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String pre = ("" + "KMGTPE".charAt(exp - 1));
        return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);
    }

    /**
     * Appending the host application's package name gives each embedding app its own authority
     * string.
     */
    public static String getFileProviderAuthority(final Context context) {
        String ret = "com.elvalio.revechatsdk.fileprovider." + context.getApplicationContext().getPackageName();
        AppLogger.logDebug(TAG, "authority:" + ret);
        return ret;
    }

    /**
     * mkdir creates only the last level, which works because getImagesReceiveDirectory and
     * getStorageDirectory create the parents first. The mkdir result is ignored, and the path is
     * returned either way.
     */
    public static String getThumbDirectory(final Context context) {
        final String baseDir = getImagesReceiveDirectory(context);
        File directory = new File(baseDir + "/" + context.getString(AppResources.Strings.revechatsdk_thumb));
        directory.mkdir();
        return baseDir + "/" + context.getString(AppResources.Strings.revechatsdk_thumb);
    }

    /**
     * Creates the images-receive folder under the storage directory and returns its path without a
     * trailing slash.
     */
    public static String getImagesReceiveDirectory(final Context context) {
        final String baseDir = AppUtils.getStorageDirectory(context);
        File directory = new File(baseDir + "/" + context.getString(AppResources.Strings.revechatsdk_images_receive));
        directory.mkdir();
        return baseDir + "/" + context.getString(AppResources.Strings.revechatsdk_images_receive);
    }

    /**
     * Follows the same pattern for the documents-receive folder.
     */
    public static String getDocsReceiveDirectory(final Context context) {
        final String baseDir = AppUtils.getStorageDirectory(context);
        File directory = new File(baseDir + "/" + context.getString(AppResources.Strings.revechatsdk_doc_receive));
        directory.mkdir();
        return baseDir + "/" + context.getString(AppResources.Strings.revechatsdk_doc_receive);
    }
}
