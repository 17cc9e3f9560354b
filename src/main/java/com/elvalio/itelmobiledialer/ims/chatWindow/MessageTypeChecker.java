/*
 * Classifies chat message content by its wrapper: a fixed prefix such as "sendFILE:{{{" or
 * "sticker:{{" plus matching closing braces. The string checks take raw content. The ChatMessage
 * checks combine the "senderSendFILESender:{{{" wrapper with messageType and deliveryStatus codes.
 * Each method is an independent predicate.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.text.TextUtils;

public final class MessageTypeChecker {

    public static boolean isFileMessage(String binaryContent) {
        // Like every string check here except isStaticSticker, this calls startsWith on the input
        // directly, so null content throws.
        return ((binaryContent.startsWith("sendFILE:{{{") && binaryContent.endsWith("}}}"))
                || (binaryContent.startsWith("senderSendFILESender:{{{") && binaryContent.endsWith("}}}")))
                && !(binaryContent.contains(".gif") && binaryContent.contains(".GIF"));
    }

    public static boolean isAnimatedGif(String binaryContent) {
        // Animated gifs match either their own two-brace marker or a sendFILE wrapper that
        // contains ".gif" or ".GIF".
        return (binaryContent.startsWith("animated_gif:{{") && binaryContent.endsWith("}}"))
                || (binaryContent.startsWith("sendFILE:{{{") && binaryContent.endsWith("}}}") &&
                (binaryContent.contains(".gif") || binaryContent.contains(".GIF")));
    }

    public static boolean isStickerMessage(String binaryContent) {
        return binaryContent.startsWith("sticker:{{") && binaryContent.endsWith("}}");
    }

    public static boolean isStickerFileMessage(String binaryContent) {
        // This prefix has no colon, unlike the others, so "sticker_file:{{x}}" does not match.
        return binaryContent.startsWith("sticker_file{{") && binaryContent.endsWith("}}");
    }

    public static boolean isMissedCallMessage(String binaryContent) {
        return binaryContent.startsWith("MISSED_CALL:{{{") && binaryContent.endsWith("}}}");
    }

    public static boolean isSentFile(ChatMessage chatMessage) {
        // A messageType of 150 counts as a sent file whatever the content holds.
        return (chatMessage.content.startsWith("senderSendFILESender:{{{") && chatMessage.content.endsWith("}}}"))
                || chatMessage.messageType == 150;
    }

    public static boolean isDeliveredFile(ChatMessage chatMessage) {
        // Same two routes as isSentFile, each also requiring deliveryStatus 1.
        return (chatMessage.content.startsWith("senderSendFILESender:{{{") && chatMessage.content.endsWith("}}}") && chatMessage.deliveryStatus == 1)
                || (chatMessage.messageType == 150 && chatMessage.deliveryStatus == 1);
    }

    public static boolean isPendingFile(ChatMessage chatMessage) {
        // The type route here uses messageType -1 rather than 150, together with deliveryStatus 0.
        return (chatMessage.content.startsWith("senderSendFILESender:{{{") && chatMessage.content.endsWith("}}}") && chatMessage.deliveryStatus == 0)
                || (chatMessage.messageType == -1 && chatMessage.deliveryStatus == 0);
    }

    /**
     * An incoming file that has not finished downloading.
     */
    public static boolean isDownloading(ChatMessage chatMessage) {
        // Needs messageType 1, so isSentFile's 150 branch can never apply. Only the wrapper route
        // makes this true.
        return chatMessage.messageType == 1 && isSentFile(chatMessage);
    }

    public static boolean isStaticSticker(String binaryContent) {
        // The only check here that returns false instead of throwing for null or empty content.
        return !TextUtils.isEmpty(binaryContent) && binaryContent.startsWith("static_sticker:{{")
                && binaryContent.endsWith("}}");
    }
}
