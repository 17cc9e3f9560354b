package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The local file behind a picked or cropped picture's URI.
 */
public final class FileChooserUtils {

    /**
     * A file URI's path; for a content URI the media store's file where it can be read, else a
     * copy of the content in the cache folder; null where the URI cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (RuntimeException e) {
            // the provider has no file column: its content is copied below
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
