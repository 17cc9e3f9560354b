package com.elvalio.itelmobiledialer.ims.chatWindow.helper.media;

import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;

/**
 * The extension of a file message's file, lower case ("pdf" for "sendFILE:{{{/a/b.PDF}}}").
 */
public final class FileTypeHelper {
    public static String getExtension(String content) {
        String path = MessageTextHelper.getFilePath(content);
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
    }
}
