/*
 * Static wrapper around one SharedPreferences file for notification settings. init must run before
 * any getter or setter, since preferences is null until then. On the first run it seeds the global
 * default ringtone and notification tone under the empty-id keys. Numeric and boolean writes use
 * commit, which is synchronous, while string writes use apply.
 */
package com.elvalio.itelmobiledialer.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

public final class PreferenceStore {

    private static SharedPreferences preferences;


    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences("notificationSettings", Context.MODE_PRIVATE);
        // The flag is cleared before seeding, so the defaults are written only once per install;
        // later changes are not overwritten.
        if (preferences.getBoolean("NK_FIRST_LAUNCH", true)) {
            preferences.edit().putBoolean("NK_FIRST_LAUNCH", false).apply();
            NotificationKeys keys = new NotificationKeys("", "");
            putString(keys.ringtoneKey, AudioHelper.getDefaultRingtone());
            putString(keys.notificationToneKey, NotificationHelper.getDefaultNotificationToneUri());
        }
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
