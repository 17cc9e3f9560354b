/*
 * Builds the preference key names for one chat or, with empty arguments, the global defaults.
 */
package com.elvalio.itelmobiledialer.notification;

public final class NotificationKeys {

    public String notificationToneKey;
    public String vibrateChatKey;
    public String headsUpKey;
    public String ringtoneKey;
    public String vibrateCallKey;

    public NotificationKeys(String id, String e2e) {
        // Tone, chat vibration and heads-up keys depend on id plus domain, while ringtone and call
        // vibration keys depend on id alone. For example, empty arguments give "knt" and "kr".
        String idE2e = id + e2e;
        notificationToneKey = "knt" + idE2e;
        vibrateChatKey = "knv" + idE2e;
        headsUpKey = "khun" + idE2e;

        ringtoneKey = "kr" + id;
        vibrateCallKey = "krv" + id;
    }
}
