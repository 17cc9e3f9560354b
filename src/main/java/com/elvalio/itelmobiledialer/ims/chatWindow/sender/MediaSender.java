package com.elvalio.itelmobiledialer.ims.chatWindow.sender;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

/**
 * Sends a file: the message row shows at once as being sent, and the dialer service uploads the
 * file through the file API, then sends the file message under the same message id.
 */
public final class MediaSender {

    /** A new file message to a contact or a group. */
    public static void sendFile(String path, String to, boolean isGroup, boolean isEncrypted) {
        send(path, "", to, isGroup, isEncrypted, 0, "");
    }

    /** Sends a waiting file message again under its own id. */
    public static void sendFile(Context context, String path, String to, boolean isGroup, String messageId) {
        send(path, "", to, isGroup, messageId, false, 0, "");
    }

    public static void sendScheduledFile(Context context, String path, String to, boolean isGroup, long time, String messageId) {
        send(path, "", to, isGroup, messageId, false, time, "");
    }

    /** info is the caption; sendTime 0 sends now; confide is "isConfide" or "". */
    public static void send(String path, String info, String to, boolean isGroup, boolean isEncrypted, long sendTime, String confide) {
        send(path, info, to, isGroup, to + System.currentTimeMillis() + NetworkUtil.uniqueSuffix(), isEncrypted, sendTime, confide);
    }

    private static void send(String path, String info, String to, boolean isGroup, String messageId, boolean isEncrypted,
                             long sendTime, String confide) {
        String file = info == null || info.isEmpty() ? path : path + ":::::" + info;
        MessageEntry entry = new MessageEntry();
        entry.callerId = messageId;
        entry.number = isGroup ? AppPrefs.getUsername() : to;
        entry.groupId = isGroup ? to : "";
        entry.content = "sendFILE:{{{" + file + "}}}";
        entry.filePath = path;
        entry.time = System.currentTimeMillis();
        entry.futureSendTime = sendTime;
        entry.isEncrypted = isEncrypted ? 1 : 0;
        entry.isConfide = !confide.isEmpty();
        // one's own file is no unread notification, and it is being sent until the upload ends
        // (a row left at 150 is marked failed at the next start)
        entry.status = 0;
        entry.deliveryStatus = 150;
        if (isGroup) {
            DataHelper.getDefaultInstance().saveGroupMessage(entry, true);
        } else {
            DataHelper.getDefaultInstance().saveMessage(entry, true);
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("fileupload", new String[]{isGroup ? "" : to, isGroup ? to : "", file, messageId,
                isEncrypted ? "1" : "0", confide});
        LocalBroadcaster.send(intent);
    }
}
