package com.elvalio.itelmobiledialer.util;

/**
 * Reads a file message, "sendFILE:{{{<file>:::::caption{{...}},...}}}".
 */
public final class FilePathUtil {

    /** The file part of a file message ("a.jpg" for "sendFILE:{{{a.jpg:::::caption{{hi}}}}}"), or "". */
    public static String fromFileMessage(String content) {
        int start = content == null ? -1 : content.indexOf("sendFILE:{{{");
        if (start < 0) return "";
        start += "sendFILE:{{{".length();
        int end = content.indexOf(":::::", start);
        if (end < 0) end = content.indexOf("}}}", start);
        return end < 0 ? content.substring(start) : content.substring(start, end);
    }
}
