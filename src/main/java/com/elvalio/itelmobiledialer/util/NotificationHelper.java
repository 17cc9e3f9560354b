package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.notification.AlertPlayer;
import com.elvalio.itelmobiledialer.notification.NotificationKeys;
import com.elvalio.itelmobiledialer.notification.PreferenceStore;

/**
 * The app's notifications: new messages (with each chat's own tone, vibration and heads-up
 * setting), friends who joined, and the content of the call notifications that DialerService
 * posts (running call 40007, incoming call 40006).
 */
public final class NotificationHelper {
    private static final int MESSAGE_ID = 10002; // the chat list clears it when it opens
    public static final int INCOMING_CALL_ID = 40006;
    public static final int RUNNING_CALL_ID = 40007;
    private static NotificationHelper instance;

    public final Context context;
    public final NotificationManager notificationManager;
    public final Bitmap defaultBitmap;
    public final int smallIcon = android.R.drawable.sym_action_chat;
    public String title = "";
    public String text = "";
    public Bitmap largeIcon;

    private NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.sym_def_app_icon);
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) instance = new NotificationHelper(context);
        return instance;
    }

    public static String getDefaultNotificationToneUri() {
        return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }

    /** From Android 10 an app in the background may not open the call screen itself: the notification must. */
    public static boolean isRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** What the call notification shows next. */
    public void updateContent(String title, String text, Bitmap image) {
        this.title = title;
        this.text = text;
        this.largeIcon = image;
    }

    private PendingIntent openApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = new Intent();
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A new message of number (in groupId where it is a group's). It sounds with the chat's tone
     * and vibration unless quiet (while history loads); it pops up where the chat's heads-up
     * setting allows.
     */
    public void showMessageNotification(String number, String message, String groupId, int unreadCount, boolean quiet, int broadcastId) {
        String target = TextUtils.isEmpty(groupId) ? number : groupId;
        NotificationKeys keys = new NotificationKeys(target, "0");
        NotificationKeys defaults = new NotificationKeys("", "");
        boolean headsUp = PreferenceStore.getBoolean(keys.headsUpKey, PreferenceStore.getBoolean(defaults.headsUpKey, true));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, headsUp ? "CHANNEL_NEW_MESSAGE" : "CHANNEL_LP")
                .setSmallIcon(smallIcon)
                .setContentTitle(ConfigUtil.getDisplayName(context, number))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setNumber(unreadCount)
                .setPriority(headsUp ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setSilent(true) // the chat's own tone plays below
                .setContentIntent(openApp());
        notificationManager.notify(MESSAGE_ID, builder.build());
        if (quiet) return;
        String tone = PreferenceStore.getString(keys.notificationToneKey,
                PreferenceStore.getString(defaults.notificationToneKey, getDefaultNotificationToneUri()));
        if (!TextUtils.isEmpty(tone)) AlertPlayer.playRingtone(Uri.parse(tone));
        int vibration = PreferenceStore.getInt(keys.vibrateChatKey, PreferenceStore.getInt(defaults.vibrateChatKey, 1));
        if (vibration != 0) AlertPlayer.getInstance(context).vibrate(AudioHelper.getVibrationPattern(vibration));
    }

    public void showNotification(String number, String message, String groupId, int unreadCount, boolean quiet, int broadcastId) {
        showMessageNotification(number, message, groupId, unreadCount, quiet, broadcastId);
    }

    /** A contact of the phone book has joined the service. */
    public void showJoinNotification(int id, String name, String number, String message) {
        Notification notification = new NotificationCompat.Builder(context, "CHANNEL_NEW_FRIEND")
                .setSmallIcon(smallIcon)
                .setContentTitle(TextUtils.isEmpty(name) ? NetworkUtil.getFormattedNumber(number) : name)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(openApp())
                .build();
        notificationManager.notify(id, notification);
    }

    public void showJoinedNotification(int id, String name, String number, String message) {
        showJoinNotification(id, name, number, message);
    }

    public void cancelIncoming() {
        notificationManager.cancel(INCOMING_CALL_ID);
    }

    public void cancelRunning() {
        notificationManager.cancel(RUNNING_CALL_ID);
    }

    /** Clears the call notifications when a call ends. */
    public void dismiss() {
        cancelIncoming();
        cancelRunning();
    }
}
