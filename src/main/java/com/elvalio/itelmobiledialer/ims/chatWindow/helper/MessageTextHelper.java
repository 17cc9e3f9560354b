package com.elvalio.itelmobiledialer.ims.chatWindow.helper;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import com.google.android.gms.maps.model.LatLng;

/**
 * Reads the parts of a message's content: "sendFILE:{{{file:::::caption}}}" (the caption may be
 * "caption{{..}},fileType{{..}}"), "animated_gif:{{w=;h=;LINK=}}", "sticker:{{w=;h=;LINK=}}",
 * "static_sticker:{{name}}", "location:{{lat,lng,text}}", "askLocation:{{{user||time}}}" and
 * "MISSED_CALL:{{{v:::number}}}".
 */
public final class MessageTextHelper {

    /** What the stored file message of this message id holds between its markers: "file:::::caption". */
    public static String getServerFilePath(String callerId) {
        Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
        try {
            return cursor != null && cursor.moveToFirst() ? inner(cursor.getString(cursor.getColumnIndex("content"))) : "";
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static String inner(String content) {
        if (content == null) return "";
        int start = content.indexOf("{{{");
        if (start < 0) return content;
        int end = content.lastIndexOf("}}}");
        return end > start ? content.substring(start + 3, end) : content.substring(start + 3);
    }

    /** The file part of a file message. */
    public static String getFilePath(String content) {
        return inner(content).split(":::::")[0];
    }

    /** What follows the file in a file message ("" when nothing does). */
    public static String getFileInfo(String content) {
        String inner = inner(content);
        int at = inner.indexOf(":::::");
        return at < 0 ? "" : inner.substring(at + 5);
    }

    /** The caption of a file message: the caption{{..}} field, or the plain text after the file. */
    public static String getCaption(String content) {
        String info = getFileInfo(content);
        if (info.startsWith("caption{{")) {
            return field(info, "caption");
        }
        return info;
    }

    public static String extractStickerName(String content) {
        return content.replace("static_sticker:{{", "").replace("}}", "");
    }

    public static String getGifUrl(String content) {
        return getLink(content);
    }

    public static String getStickerUrl(String content) {
        return getLink(content);
    }

    /** -1 when the content carries no width. */
    public static int getGifWidth(String content) {
        return getSize(content, "w=");
    }

    public static int getGifHeight(String content) {
        return getSize(content, "h=");
    }

    /** Null when the content holds no readable coordinates. */
    public static LatLng getLatLng(String content) {
        String[] parts = content.replace("location:{{", "").replace("}}", "").split(",");
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /** The address after the coordinates, or the coordinates when there is none. */
    public static String getLocationText(String content) {
        String body = content.replace("location:{{", "").replace("}}", "");
        String[] parts = body.split(",", 3);
        return parts.length > 2 ? parts[2] : body;
    }

    /** A request not yet answered: askLocationAccepted and askLocationUsed are answered. */
    public static boolean isLocationRequestPending(String content) {
        return content != null && content.startsWith("askLocation:");
    }

    /** Null when the entry names no call type. */
    public static CallType getCallType(String content) {
        String inner = inner(content);
        if (inner.startsWith("v:::")) return CallType.VIDEO;
        if (inner.startsWith("a:::")) return CallType.AUDIO;
        return null;
    }

    public static String getPhoneNumber(String content) {
        String inner = inner(content);
        int at = inner.indexOf(":::");
        return at < 0 ? inner : inner.substring(at + 3);
    }

    private static String field(String info, String name) {
        int start = info.indexOf(name + "{{");
        if (start < 0) return "";
        start += name.length() + 2;
        int end = info.indexOf("}}", start);
        return end < 0 ? info.substring(start) : info.substring(start, end);
    }

    private static String getLink(String content) {
        if (content == null || !content.contains("LINK=")) return "";
        String link = content.substring(content.lastIndexOf("LINK=") + 5);
        return link.contains("}}") ? link.substring(0, link.lastIndexOf("}}")) : link;
    }

    private static int getSize(String content, String key) {
        if (content == null) return -1;
        int start = content.indexOf(key);
        if (start < 0) return -1;
        int end = content.indexOf(';', start);
        try {
            return Integer.parseInt(content.substring(start + key.length(), end < 0 ? content.length() : end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
