package com.elvalio.itelmobiledialer.util;

/**
 * File name helpers.
 */
public final class FileUtil {

    /** "mp4" for "/a/b.c/clip.mp4"; "" where the name has no extension. */
    public static String getExtension(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }
}
