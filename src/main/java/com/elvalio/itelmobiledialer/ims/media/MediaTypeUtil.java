package com.elvalio.itelmobiledialer.ims.media;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * What kind of media a file is, by its extension: 100 an image, 101 a video, 0 anything else.
 */
public final class MediaTypeUtil {

    /** "application/octet-stream" when the extension is unknown. */
    public static String getMimeType(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    public static int getMediaType(File file) {
        String type = getMimeType(file);
        if (type.startsWith("image/")) return 100;
        if (type.startsWith("video/")) return 101;
        return 0;
    }
}
