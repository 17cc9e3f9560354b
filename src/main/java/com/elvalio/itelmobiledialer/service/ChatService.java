package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.api.MessageSender;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.ims.b.MessageRecord;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Long messages (over 200 bytes) travel as zipped text files through the file API: the sender
 * saves the text to a file and stores the message with the file's path; the receiver downloads
 * the file and puts its text back into the stored message.
 */
public final class ChatService {
    public static SIPProvider sipProvider;

    /** Writes the zipped text to a file named name and returns its path. */
    public static String saveLongMessage(Context context, String name, String message) {
        File file = new File(ProfileManager.getTempDirectory(), name + ".txt");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /** The text of a long-message file, zipped or plain; "" when it cannot be read. */
    public static String readMultipartContent(String path) {
        try (InputStream raw = new FileInputStream(path)) {
            byte[] bytes = readAll(raw);
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
                bytes = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(bytes)));
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w("ChatService", "cannot read " + path + ": " + e);
            return "";
        }
    }

    /** The content a history entry shows for a long message whose file is at filePath. */
    public static String buildFileContent(String filePath) {
        return readMultipartContent(filePath);
    }

    /** The rest of the stream, read to its end. */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Stores a sent long message: the text as content and long message, the file as its path. */
    public static void insertSentMessage(String callerId, String filePath, String to, String groupId, int e2e, Context context,
                                         boolean isGroup, String message, long time, long burnTime, ByteArray quote,
                                         String quoteSender, String qcid, boolean confide) {
        MessageEntry entry = new MessageEntry();
        entry.callerId = callerId;
        entry.number = isGroup ? groupId : to;
        entry.groupId = groupId;
        entry.content = message;
        entry.subject = message;
        entry.filePath = filePath;
        entry.time = time;
        entry.type = 0;
        entry.deliveryStatus = 150;
        entry.isEncrypted = e2e;
        entry.burnTimeInSec = burnTime;
        entry.isConfide = confide;
        entry.qcid = qcid;
        entry.quoteData = quote == null ? "" : quote.toString();
        entry.quoteFromUser = quoteSender;
        if (isGroup) {
            DataHelper.getInstance(context).saveGroupMessage(entry, true);
        } else {
            DataHelper.getInstance(context).saveMessage(entry, true);
        }
    }

    /** An edit of a long message replaces the stored text and waits for its new upload. */
    public static void insertEditedMessage(String callerId, String filePath, String to, String groupId, int e2e, Context context,
                                           boolean isGroup, String message, long time, long burnTime, boolean confide) {
        DataHelper dataHelper = DataHelper.getInstance(context);
        if (isGroup) {
            dataHelper.updateGroupMessageContent(callerId, message);
            dataHelper.updateGroupMessageDeliveryStatus(callerId, 150);
        } else {
            dataHelper.updateMessageContent(callerId, message);
            dataHelper.updateMessageDeliveryStatus(callerId, 150);
        }
        dataHelper.updateFilePathByCallerId(filePath, callerId);
    }

    /** A received long message's file has arrived: its text becomes the message, which is then notified. */
    public static void processLongMessage(DialerService service, String callerId, boolean isGroup) {
        Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        String path = cursor.getString(cursor.getColumnIndex("file_path"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        int e2e = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
        int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
        cursor.close();
        String text = readMultipartContent(path);
        DataHelper dataHelper = DataHelper.getInstance(service);
        if (isGroup) {
            dataHelper.updateGroupMessageContent(callerId, text);
            dataHelper.updateGroupMessageDeliveryStatus(callerId, 200);
        } else {
            dataHelper.updateMessageContent(callerId, text);
            dataHelper.updateMessageDeliveryStatus(callerId, 200);
        }
        if (messageType == 1) {
            service.showNotification(number, text, groupId == null ? "" : groupId, e2e, 0, false, -1);
        }
    }

    /** The confide variant: the text is the caption of the confide file being fetched to filePath. */
    public static void processLongMessage(DialerService service, String callerId, boolean isGroup, String confideFileName,
                                          String filePath) {
        Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        String path = cursor.getString(cursor.getColumnIndex("file_path"));
        cursor.close();
        String content = "sendFILE:{{{" + confideFileName + ":::::caption{{" + readMultipartContent(path) + "}},remoteCallID{{}}}}}";
        DataHelper dataHelper = DataHelper.getInstance(service);
        if (isGroup) {
            dataHelper.updateGroupMessageContent(callerId, content);
        } else {
            dataHelper.updateMessageContent(callerId, content);
        }
        dataHelper.updateFilePathByCallerId(filePath, callerId);
    }

    public static void resendFailedFileMessages(Context context, Cursor cursor) {
        resendFailed(context, cursor, true);
    }

    public static void resendFailedConfideMessages(Context context, Cursor cursor) {
        resendFailed(context, cursor, false);
    }

    /** Uploads the file of each failed long message again; the upload's end sends the message. */
    private static void resendFailed(Context context, Cursor cursor, boolean isGroup) {
        if (cursor == null || sipProvider == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        while (cursor.moveToNext()) {
            String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            String path = cursor.getString(cursor.getColumnIndex("file_path"));
            if (TextUtils.isEmpty(path) || !new File(path).exists() || MessageSender.uploadingIds.contains(callerId)) {
                continue;
            }
            String target = cursor.getString(cursor.getColumnIndex(isGroup ? "groupid" : "number"));
            MessageRecord record = new MessageRecord();
            record.messageKey = target;
            record.body = cursor.getString(cursor.getColumnIndex("long_message"));
            record.sender = callerId;
            // isGroup carries the confide flag here: onPictureSelected reads it as one, as MessageProcessor sets it
            record.isGroup = cursor.getInt(cursor.getColumnIndex("is_confide")) == 1;
            int e2e = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
            MessageSender.uploadFile(isGroup ? "" : target, isGroup ? target : "", path, "", callerId, e2e, "", record,
                    sipProvider.dialerService, sipProvider.dialerService);
        }
        cursor.close();
    }
}
