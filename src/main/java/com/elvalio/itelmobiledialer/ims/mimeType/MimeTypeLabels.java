package com.elvalio.itelmobiledialer.ims.mimeType;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Arrays;
import java.util.List;

/**
 * Reads a message's type from its content markers or from the stored name, and gives the word that
 * stands for a quoted attachment without a caption.
 */
public final class MimeTypeLabels {
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp", "heic");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "amr", "wav", "ogg", "opus", "3ga");

    /**
     * A null, empty or unknown stored name reads as Text, the type of rows written before the
     * column existed.
     */
    public static MimeType fromString(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (MimeType type : MimeType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return MimeType.Text;
    }

    /**
     * Files go by the extension of their path, e.g. "sendFILE:{{{/a/b.mp4:::::caption{{}}}}}" is a
     * Video. Text that holds a web address is a Link.
     */
    public static MimeType getMimeType(String content) {
        if (TextUtils.isEmpty(content)) {
            return MimeType.Text;
        }
        if (content.startsWith("sendFILE:{{{") || content.startsWith("senderSendFILESender:{{{")) {
            return getFileType(content.substring(content.indexOf("{{{") + 3));
        }
        if (content.startsWith("animated_gif:{{")) {
            return MimeType.GIF;
        }
        if (content.startsWith("static_sticker:{{")) {
            return MimeType.StaticSticker;
        }
        // The sticker a call was rejected with: "call_reject_sticker:{{b19}}".
        if (content.startsWith("call_reject_sticker:{{")) {
            return MimeType.CallRejectSticker;
        }
        if (content.startsWith("sticker:{{") || content.startsWith("sticker_file{{")) {
            return MimeType.Sticker;
        }
        if (content.startsWith("location:{{")) {
            return MimeType.Location;
        }
        // askLocation, askLocationAccepted and askLocationUsed
        if (content.startsWith("askLocation")) {
            return MimeType.LocationRequest;
        }
        if (content.startsWith("MISSED_CALL:{{{")) {
            return MimeType.Call;
        }
        if (content.startsWith("{{:VID_CONF:}}")) {
            return MimeType.VideoCall;
        }
        if (content.startsWith("contact:{{")) {
            return MimeType.Contact;
        }
        if (Patterns.WEB_URL.matcher(content).find()) {
            return MimeType.Link;
        }
        return MimeType.Text;
    }

    private static MimeType getFileType(String path) {
        int end = path.indexOf(":::::");
        path = end >= 0 ? path.substring(0, end) : path.replace("}}}", "");
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("gif")) {
            return MimeType.GIF;
        }
        if (extension.equals("vcf")) {
            return MimeType.Contact;
        }
        if (IMAGE.contains(extension)) {
            return MimeType.Image;
        }
        if (VIDEO.contains(extension)) {
            return MimeType.Video;
        }
        if (AUDIO.contains(extension)) {
            return MimeType.Audio;
        }
        return MimeType.Document;
    }

    public static String getLabel(MimeType type) {
        switch (type) {
            case Image:
                return "Photo";
            case Video:
                return "Video";
            case Audio:
                return "Audio";
            case Document:
                return "Document";
            case GIF:
                return "GIF";
            case Sticker:
            case StaticSticker:
            case CallRejectSticker:
                return "Sticker";
            case Location:
                return "Location";
            case LocationRequest:
                return "Location request";
            case Contact:
                return "Contact";
            default:
                return "Message";
        }
    }
}
