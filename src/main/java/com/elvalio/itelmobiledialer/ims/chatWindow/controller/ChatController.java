package com.elvalio.itelmobiledialer.ims.chatWindow.controller;

import android.content.Intent;
import android.location.Location;

import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.ims.LocationFetcher;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.sender.MediaSender;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.util.Date;

/**
 * Turns what the chat window asks for into commands for the dialer service, which sends them
 * through the switch. Messages go to the current OutgoingMessage: the open chat, or for a moment
 * another target (a forward, a conference notice).
 */
public final class ChatController {
    private static ChatController instance;

    /** The open chat: its number or group id, as the typing notice names it. */
    public String chatId;
    public boolean isGroupChat;
    public boolean e2eEnabled;
    private OutgoingMessage outgoingMessage = new OutgoingMessage();
    /** An incoming location request waits for the user's answer. */
    private boolean locationRequestPending;

    /**
     * Where a message goes. A reply carries the quoted message.
     */
    public static final class OutgoingMessage {
        /** The contact's number, or the group id. */
        public String callerId;
        public boolean isGroup;
        public boolean encrypted;
        public boolean isReply;
        public ChatMessage quotedMessage;
    }

    public static ChatController getInstance() {
        if (instance == null) {
            instance = new ChatController();
        }
        return instance;
    }

    /** The chat window opened this chat; its messages go there from now on. */
    public void open(String chatId, boolean isGroup, boolean encrypted) {
        this.chatId = chatId;
        this.isGroupChat = isGroup;
        this.e2eEnabled = encrypted;
        outgoingMessage = createOutgoingMessage();
        outgoingMessage.callerId = chatId;
        outgoingMessage.isGroup = isGroup;
        outgoingMessage.encrypted = encrypted;
    }

    public OutgoingMessage createOutgoingMessage() {
        return new OutgoingMessage();
    }

    public OutgoingMessage getOutgoingMessage() {
        return outgoingMessage;
    }

    public void setOutgoingMessage(OutgoingMessage message) {
        outgoingMessage = message;
    }

    /** A reply to the quoted message when the outgoing message is one, else a plain message. */
    public void sendText(String text) {
        OutgoingMessage m = outgoingMessage;
        String e2e = m.encrypted ? "1" : "0";
        if (m.isReply && m.quotedMessage != null) {
            ChatMessage quote = m.quotedMessage;
            // a received message (type 1 or 4) is its sender's; any other is the user's own
            String author = quote.messageType == 1 || quote.messageType == 4 ? quote.number : AppPrefs.getUsername();
            send(m.isGroup ? "outgoinggroupmessagequote" : "outgoingmessagequote", new String[]{m.callerId, text, e2e,
                    quote.callerId, author, quote.content, quote.mimeType.toString()});
        } else {
            send(m.isGroup ? "outgoinggroupmessage" : "outgoingmessage", new String[]{m.callerId, text, "", e2e});
        }
    }

    /** A confide text opens once on the other side. */
    public void sendConfideText(String to, boolean isGroup, String text) {
        send(isGroup ? "outgoinggroupmessage" : "outgoingmessage", new String[]{to, text, "", outgoingMessage.encrypted ? "1" : "0", "isConfide"});
    }

    public void sendStaticSticker(String name) {
        sendText("static_sticker:{{" + name + "}}");
    }

    /** A new message to go out at date; sendOriginalTime keeps the time it was written. */
    public void scheduleText(String text, Date date, boolean sendOriginalTime) {
        OutgoingMessage m = outgoingMessage;
        send(m.isGroup ? "outgoingfuturegroupmessage" : "outgoingfuturemessage", new String[]{m.callerId, text,
                String.valueOf(date.getTime()), m.encrypted ? "1" : "0", sendOriginalTime ? "1" : "0"});
    }

    /** Changes the text or the time of a scheduled message. */
    public void scheduleMessage(String text, Date date, ChatMessage message) {
        OutgoingMessage m = outgoingMessage;
        send(m.isGroup ? "editfuturegroupmessage" : "editfuturemessage", new String[]{m.callerId, text, message.callerId,
                String.valueOf(date.getTime()), String.valueOf(message.time), String.valueOf(message.editCount + 1), m.encrypted ? "1" : "0"});
    }

    /** command is editmessage or editgroupmessage; a scheduled message keeps its time. */
    public void sendEditedFutureMessage(String command, String text, ChatMessage message) {
        String futureCommand = command.replace("edit", "editfuture");
        OutgoingMessage m = outgoingMessage;
        send(futureCommand, new String[]{m.callerId, text, message.callerId, String.valueOf(message.scheduledTime),
                String.valueOf(message.time), String.valueOf(message.editCount + 1), m.encrypted ? "1" : "0"});
    }

    public void sendEditedMessage(String command, String text, ChatMessage message) {
        OutgoingMessage m = outgoingMessage;
        send(command, new String[]{m.callerId, text, message.callerId, String.valueOf(message.editCount + 1),
                String.valueOf(message.time), m.encrypted ? "1" : "0", message.isConfide ? "isConfide" : ""});
    }

    /**
     * Deletes for everyone: a scheduled message is withdrawn before it goes out, a sent one is
     * sent again with edit count -1, which the other side reads as deleted.
     */
    public void deleteMessage(ChatMessage message) {
        OutgoingMessage m = outgoingMessage;
        String e2e = m.encrypted ? "1" : "0";
        if (message.scheduledTime > 0) {
            send(m.isGroup ? "deletefuturegroupmessage" : "deletefuturemessage", new String[]{m.callerId, message.content,
                    message.callerId, String.valueOf(message.scheduledTime), String.valueOf(message.time), e2e});
        } else if (message.mimeType != MimeType.Deleted) {
            send(m.isGroup ? "editgroupmessage" : "editmessage", new String[]{m.callerId, message.content, message.callerId,
                    "-1", String.valueOf(message.time), e2e});
        }
    }

    public void sendFile(String path) {
        sendFile(path, "");
    }

    /** info is what the file message carries after the file, its caption. */
    public void sendFile(String path, String info) {
        OutgoingMessage m = outgoingMessage;
        MediaSender.send(path, info, m.callerId, m.isGroup, m.encrypted, 0, "");
    }

    public void sendImage(String path, String caption) {
        sendFile(path, caption);
    }

    public void sendConfideFile(String path, String info) {
        OutgoingMessage m = outgoingMessage;
        MediaSender.send(path, info, m.callerId, m.isGroup, m.encrypted, 0, "isConfide");
    }

    /** A voice note is sent as its recorded file. */
    public void sendAudio(String path, String info, int duration, boolean isVoiceNote) {
        sendFile(path, info);
    }

    public void scheduleFile(String path, long time, boolean sendOriginalTime) {
        OutgoingMessage m = outgoingMessage;
        MediaSender.send(path, "", m.callerId, m.isGroup, m.encrypted, time, "");
    }

    /** Downloads an incoming file again, or the server's copy of a sent file whose local file is gone. */
    public void retry(ChatMessage message) {
        String groupId = outgoingMessage.isGroup ? outgoingMessage.callerId : "";
        if (message.messageType == 1 || message.messageType == 4) {
            send("filedownloadretry", new String[]{message.number, groupId, message.filePath, message.callerId, message.callerId});
        } else {
            send("fileredownloaduploaded", new String[]{message.number, groupId, MessageTextHelper.getFilePath(message.content), message.callerId});
        }
    }

    /** An incoming location request is shown; answering it shares the location. */
    public void setLocationRequestPending() {
        locationRequestPending = true;
    }

    /** Answers the pending location request with the current location. */
    public void answerLocationRequest() {
        if (locationRequestPending) {
            locationRequestPending = false;
            shareLocation();
        }
    }

    /** Sends the current location; nothing is sent without a fix. */
    public void shareLocation() {
        new LocationFetcher().requestLocation(AppContextHolder.context, new LocationFetcher.Callback() {
            @Override
            public void onLocationResult(Location location) {
                if (location != null) {
                    sendText("location:{{" + location.getLatitude() + "," + location.getLongitude() + "}}");
                }
            }
        });
    }

    private static void send(String command, String[] data) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(command, data);
        LocalBroadcaster.send(intent);
    }
}
