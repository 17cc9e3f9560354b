/*
 * Gives static get, put, remove and clear calls over the private preference file DialerPref, which
 * init opens. Each method goes straight to that SharedPreferences, with no key checks and no
 * defaults of its own beyond the ones the caller passes. init must be called before any other
 * method, since prefs is null until then. Writes use apply, so they show in reads at once and
 * reach disk asynchronously.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over SharedPreferences for the core preference file.
 * Provides static access methods with no business logic.
 */
public final class PreferenceStore {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Removes every key in DialerPref, including those AppPrefs writes, because both classes open
     * the same file name.
     */
    public static void clear() {
        prefs.edit().clear().apply();
    }
}
