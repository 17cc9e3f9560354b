package com.elvalio.itelmobiledialer.util;

import android.net.Uri;

import java.io.File;

/**
 * URIs of local files for the media player and the metadata reader.
 */
public final class FileHelper {

    public static Uri getUri(String path) {
        return Uri.fromFile(new File(path));
    }

    public static Uri getFileUri(String path) {
        return getUri(path);
    }
}
