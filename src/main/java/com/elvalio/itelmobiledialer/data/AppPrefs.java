/*
 * Reads and writes the app's login, profile, presence, balance, clock-offset and backup values in
 * the private preference file DialerPref. It does this through typed private helpers that each
 * fall back to a fixed default. init must run first, because it opens the file and sets
 * initialized; isLoggedIn checks that flag, and the other accessors use prefs directly. The user's
 * country code is also kept in cachedCountryCode, which getUserCountryCode fills lazily and which
 * setUserCountryCode and logout keep in step with the stored value. Writes use apply except in
 * setBalance, which uses commit.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;

/**
 * Preferences for user identity, presence, balance, backup and other app state.
 * Keeps its own handle on the core preference file.
 */
public final class AppPrefs {

    /**
     * Null until init runs, and shared by every accessor below. Any call before init, other than
     * isLoggedIn, throws NullPointerException.
     */
    private static SharedPreferences prefs;

    /**
     * Both -1 and 0 mean the code has not been resolved yet, which makes getUserCountryCode read
     * or derive it again.
     */
    private static int cachedCountryCode = -1;

    private static final TagLogger balanceLogger = new TagLogger("balanceLog");
    private static String screenHeightKey = "actualScreenHeight";
    private static String enterPicSelectionKey = "enterPicSelection";

    // =====================================================================
    // Preference key constants
    // =====================================================================

    // --- Login ---
    private static final String SP_FIELD_USERNAME = "username";
    private static final String SP_FIELD_PASSWORD = "password";

    // --- Subscribe / Presence ---
    private static final String SP_FIELD_READY_TO_SEND_SUBSCRIBE = "READY_TO_SEND_SUBSCRIBE";
    private static final String SP_FIELD_PRESENCE_NOTE = "presence_note";
    private static final String SP_FIELD_PRESENCE_STATUS = "presence_status";

    // --- User Profile ---
    private static final String SP_FIELD_FULL_NAME = "FULL_NAME";
    private static final String SP_FIELD_NAME_INITIAL = "NAME_INITIAL";
    private static final String SP_FIELD_USER_COUNTRY_CODE = "user_country_code";

    // --- Balance ---
    private static final String SP_FIELD_BALANCE = "xBalance";

    // --- App Settings ---
    private static final String SP_FIELD_TIME_ADJUSTMENT = "time_adjustment";
    private static final String SP_FIELD_LAST_ONLINE_TIME = "LAST_ONLINE_TIME";

    // --- Backup ---
    private static final String SP_FIELD_GOOGLE_DRIVE_BACKUP_LOG = "google_drive_backup_log";
    private static final String SP_FIELD_GOOGLE_ACCOUNT_EMAIL_ADDRESS = "GOOGLE_ACCOUNT_EMAIL_ADDRESS";
    private static final String SP_FIELD_LAST_BACKUP_DATE = "last_backup_date";
    private static final String SP_FIELD_LAST_BACKUP_SIZE = "last_backup_size";

    /**
     * Set only by init, so isLoggedIn can answer false instead of reading through a null prefs.
     */
    private static boolean initialized = false;

    // =====================================================================
    // Lifecycle
    // =====================================================================

    public static void init(Context context) {
        // PreferenceStore opens the same file name in the same mode, so keys written by either
        // class live in one store.
        prefs = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        initialized = true;
    }

    // =====================================================================
    // Private accessors
    // =====================================================================

    private static String getStringPref(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private static int getIntPref(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private static void setStringPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private static void setIntPref(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private static void setBooleanPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as false.
     */
    private static boolean getBooleanPref(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * A missing key reads as 0, so an unset online time, time adjustment or backup value reports
     * 0.
     */
    private static long getLongPref(String key) {
        return prefs.getLong(key, 0L);
    }

    private static void setLongPref(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * True only after init and when both username and password are non-empty. An absent key reads
     * as "" and so counts as logged out.
     */
    public static boolean isLoggedIn() {
        return initialized
                && !getStringPref(SP_FIELD_USERNAME, "").equals("")
                && !getStringPref(SP_FIELD_PASSWORD, "").equals("");
    }

    /**
     * The stored initial defaults to the male-initial resource, so a user who never set
     * NAME_INITIAL counts as male, and any other stored value gives false.
     * AppContextHolder.context must be set.
     */
    public static boolean isMale() {
        return getStringPref(SP_FIELD_NAME_INITIAL,
                AppContextHolder.context.getString(R.string.name_initial_male))
                .equals(AppContextHolder.context.getString(R.string.name_initial_male));
    }

    // =====================================================================
    // Login
    // =====================================================================

    public static String getUsername() {
        return getStringPref(SP_FIELD_USERNAME, "");
    }

    public static String getFullName() {
        return getStringPref(SP_FIELD_FULL_NAME, "");
    }

    /**
     * At each step, 0 and -1 both mean unknown. First the stored value is read; if it is still
     * unknown, the code is derived from the username by NetworkUtil.countryCodeOf. Example: with
     * nothing stored, the read gives -1, the derived code is cached, and later calls return the
     * cache without touching prefs. If the derived code is itself 0 or -1, the next call derives
     * it again.
     */
    public static int getUserCountryCode() {
        if (cachedCountryCode == -1 || cachedCountryCode == 0) {
            cachedCountryCode = getIntPref(SP_FIELD_USER_COUNTRY_CODE, -1);

            if (cachedCountryCode == -1 || cachedCountryCode == 0) {
                cachedCountryCode = NetworkUtil.countryCodeOf(
                        getStringPref(SP_FIELD_USERNAME, ""));
                // The derived code is written back, so after a restart the stored value is read
                // instead of being derived again.
                setIntPref(SP_FIELD_USER_COUNTRY_CODE, cachedCountryCode);
            }
        }
        return cachedCountryCode;
    }

    public static void setUserCountryCode(int countryCode) {
        // Both the stored value and cachedCountryCode change, so later reads return the new code.
        setIntPref(SP_FIELD_USER_COUNTRY_CODE, countryCode);
        cachedCountryCode = countryCode;
    }

    public static String getPassword() {
        return getStringPref(SP_FIELD_PASSWORD, "");
    }

    public static String getPresenceNote() {
        return getStringPref(SP_FIELD_PRESENCE_NOTE, "");
    }

    public static void setPresenceNote(String note) {
        setStringPref(SP_FIELD_PRESENCE_NOTE, note);
    }

    public static String getPresenceStatus() {
        // An absent status reads as "available".
        return getStringPref(SP_FIELD_PRESENCE_STATUS, "available");
    }

    public static void setPresenceStatus(String status) {
        setStringPref(SP_FIELD_PRESENCE_STATUS, status);
    }

    /**
     * Empty or null input is ignored, so this cannot clear the balance. Each accepted value is
     * logged and then written with commit, which blocks until it is saved, unlike the apply calls
     * elsewhere.
     */
    public static void setBalance(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        balanceLogger.log(s);
        prefs.edit().putString(SP_FIELD_BALANCE, s).commit();
    }

    /**
     * Strips the word Balance, spaces and colons from the stored text, so "Balance: 12.50" becomes
     * "12.50". An absent key, or text that is empty after stripping, gives "0.00".
     */
    public static String getBalance() {
        String s = getStringPref(SP_FIELD_BALANCE, "0.00");
        s = s.replace("Balance", "");
        s = s.replace(" ", "");
        s = s.replace(":", "");
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        return "0.00";
    }

    public static void logout() {
        // Clears the whole shared file, not only credentials: presence, backup, screen and
        // subscribe keys go too. cachedCountryCode is reset so it is resolved again.
        prefs.edit().clear().apply();
        cachedCountryCode = -1;
    }

    public static boolean isReadyToSendSubscribe() {
        return getBooleanPref(SP_FIELD_READY_TO_SEND_SUBSCRIBE);
    }

    public static void setReadyToSendSubscribe(boolean isReady) {
        setBooleanPref(SP_FIELD_READY_TO_SEND_SUBSCRIBE, isReady);
    }

    public static void setLastOnlineTime(long time) {
        setLongPref(SP_FIELD_LAST_ONLINE_TIME, time);
    }

    public static long getLastOnlineTime() {
        return getLongPref(SP_FIELD_LAST_ONLINE_TIME);
    }

    public static void setTimeAdjustment(long timeAdjustment) {
        setLongPref(SP_FIELD_TIME_ADJUSTMENT, timeAdjustment);
    }

    public static long getTimeAdjustment() {
        return getLongPref(SP_FIELD_TIME_ADJUSTMENT);
    }

    public static void setGoogleAccountEmail(String emailAddress) {
        setStringPref(SP_FIELD_GOOGLE_ACCOUNT_EMAIL_ADDRESS, emailAddress);
    }

    public static String getGoogleAccountEmail() {
        return getStringPref(SP_FIELD_GOOGLE_ACCOUNT_EMAIL_ADDRESS, "");
    }

    public static long getLastBackupDate() {
        return getLongPref(SP_FIELD_LAST_BACKUP_DATE);
    }

    public static void setLastBackupDate(long value) {
        setLongPref(SP_FIELD_LAST_BACKUP_DATE, value);
    }

    public static long getLastBackupSize() {
        return getLongPref(SP_FIELD_LAST_BACKUP_SIZE);
    }

    public static void setLastBackupSize(long value) {
        setLongPref(SP_FIELD_LAST_BACKUP_SIZE, value);
    }

    public static void setGoogleDriveBackupLog(String log) {
        setStringPref(SP_FIELD_GOOGLE_DRIVE_BACKUP_LOG, log);
    }

    /**
     * Returns 0 when the key is absent.
     */
    public static int getActualScreenHeight() {
        return getIntPref(screenHeightKey, 0);
    }

    public static boolean isEnterPicSelection() {
        return getBooleanPref(enterPicSelectionKey);
    }

    public static void setEnterPicSelection(boolean isEnterPicSelection) {
        setBooleanPref(enterPicSelectionKey, isEnterPicSelection);
    }

    // The names other callers use for the same values.
    public static String getOwnNumber() {
        return getUsername();
    }

    public static long getServerTimeOffset() {
        return getTimeAdjustment();
    }

    /**
     * Same effect as logout: the whole file is emptied and the cached country code goes back to
     * -1.
     */
    public static void clearAll() {
        logout();
    }
}
