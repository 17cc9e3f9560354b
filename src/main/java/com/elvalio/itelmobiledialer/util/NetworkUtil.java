package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Shared helpers: the network state, the forms of a subscriber id (a phone number as country code
 * and digits without "+", e.g. "8801711000000"; an e-mail with "@" written "%40", so that it fits
 * in a SIP URI), ids, files and a few view helpers.
 */
public final class NetworkUtil {
    private static final Random random = new Random();
    private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private static final String EMAIL_AT = "%40";

    private static SharedPreferences prefs() {
        return AppContextHolder.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
    }

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The device's first IPv4 address that is not the loopback, or "127.0.0.1". */
    public static String getLocalAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            ToastUtil.reportException(e);
        }
        return "127.0.0.1";
    }

    /**
     * The time from an SNTP server (preference "ntp_server" in DialerPref), in milliseconds, or 0
     * where none answers.
     */
    public static long getNtpTime() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // version 3, client mode
            InetAddress server = InetAddress.getByName(prefs().getString("ntp_server", "pool.ntp.org"));
            socket.send(new DatagramPacket(buffer, buffer.length, server, 123));
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            long seconds = 0, fraction = 0;
            for (int i = 40; i < 44; i++) seconds = (seconds << 8) | (buffer[i] & 0xFF);
            for (int i = 44; i < 48; i++) fraction = (fraction << 8) | (buffer[i] & 0xFF);
            // NTP counts from 1900, Java from 1970.
            return (seconds - 2208988800L) * 1000 + fraction * 1000 / 0x100000000L;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // Apps may no longer read the IMEI; the device id stands in for it.
    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    // ---- ids ----

    public static int randomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    public static int getPortSeed() {
        return randomInt();
    }

    public static long uniqueSuffix() {
        return randomInt();
    }

    public static String getIdSuffix() {
        return String.valueOf(uniqueSuffix());
    }

    public static String getCallIdPrefix() {
        return "andrd-";
    }

    // ---- subscriber ids, numbers and e-mails ----

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    public static boolean isEmailAddress(String s) {
        return isEmail(s);
    }

    public static boolean isValidEmail(String s) {
        return isEmail(s);
    }

    public static String emailToUsername(String email) {
        return email.trim().toLowerCase(Locale.US).replace("@", EMAIL_AT);
    }

    public static String usernameToEmail(String username) {
        return username == null ? "" : username.replace(EMAIL_AT, "@");
    }

    public static String toEmail(String number) {
        return usernameToEmail(number);
    }

    /** Entries with letters in a member list are e-mail usernames: shown as the e-mail. */
    public static String resolveNumber(String number) {
        return usernameToEmail(number);
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && s.matches("[+]?[0-9 ()./-]{3,}") && s.replaceAll("\\D", "").length() >= 3;
    }

    public static boolean isValidNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        return parsed != null && phoneUtil.isValidNumber(parsed);
    }

    public static boolean isInvalidNumber(String number) {
        return !isValidNumber(number);
    }

    public static boolean isGroupId(String id) {
        return !isNullOrEmpty(id) && !isPhoneNumber(id) && !isEmail(usernameToEmail(id));
    }

    /** The country code of an international number ("8801711000000" gives 880), or 0. */
    public static int countryCodeOf(String number) {
        Phonenumber.PhoneNumber parsed = parse(number, 0);
        return parsed == null ? 0 : parsed.getCountryCode();
    }

    /** The country code of "+<code><number>" as text ("+8801711000000" gives "880"), or "". */
    public static String extractCountryCode(String number) {
        int code = countryCodeOf(number);
        return code == 0 ? "" : String.valueOf(code);
    }

    private static int ownCountryCode() {
        int code = prefs().getInt("user_country_code", 0);
        return code > 0 ? code : countryCodeOf(prefs().getString("username", ""));
    }

    /** Reads a number as international first, then as a number of the given country. */
    private static Phonenumber.PhoneNumber parse(String number, int countryCode) {
        if (number == null || !isPhoneNumber(number)) return null;
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("00")) digits = "+" + digits.substring(2);
        try {
            Phonenumber.PhoneNumber international = phoneUtil.parse(digits.startsWith("+") ? digits : "+" + digits, "ZZ");
            if (digits.startsWith("+") || phoneUtil.isValidNumber(international)) return international;
        } catch (NumberParseException ignored) {
            // not international: read it as a national number below
        }
        try {
            return phoneUtil.parse(digits, phoneUtil.getRegionCodeForCountryCode(countryCode));
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static Phonenumber.PhoneNumber parse(String number) {
        return parse(number, ownCountryCode());
    }

    /**
     * The subscriber id of a number: country code and digits. A national number takes the
     * country code of ownNumber; e-mail usernames and what is no number stay as they are.
     */
    public static String formatNumber(String number, String ownNumber) {
        if (number == null) return "";
        Phonenumber.PhoneNumber parsed = parse(number.trim(), countryCodeOf(ownNumber));
        if (parsed == null) return number.trim();
        return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
    }

    public static String formatNumber(String number) {
        if (number == null) return "";
        Phonenumber.PhoneNumber parsed = parse(number.trim());
        return parsed == null ? number.trim() : phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
    }

    public static String normalizeNumber(String number) {
        return formatNumber(number);
    }

    public static String normalize(String number) {
        return formatNumber(number);
    }

    public static String getProcessedNumber(String number) {
        return formatNumber(number);
    }

    public static String toSubscriberId(String number) {
        return usernameToEmail(formatNumber(number));
    }

    /** A number as people read it ("+880 1711-000000"); an e-mail username as the e-mail. */
    public static String getFormattedNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        return parsed == null ? usernameToEmail(number)
                : phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String formatDisplayNumber(String number) {
        return getFormattedNumber(number);
    }

    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    public static String join(String[] parts) {
        return join(", ", parts);
    }

    /** The members' names as the phone book knows them, else their numbers. */
    public static String joinNames(String[] numbers) {
        ArrayList<String> names = new ArrayList<>();
        for (String number : numbers) names.add(ConfigUtil.getDisplayName(AppContextHolder.context, number));
        return TextUtils.join(", ", names);
    }

    /**
     * The text a quote shows and keeps: a file message whole (its path and type are read from it
     * later), other text cut to its first 100 characters.
     */
    public static String extractQuoteText(String content) {
        if (content == null) return "";
        if (content.startsWith("sendFILE:{{{") || content.length() <= 100) return content;
        return content.substring(0, 100);
    }

    /** "1:05" for 65 s, "1:01:05" past an hour. */
    public static String formatDuration(long millis) {
        return DateUtils.formatElapsedTime(Math.max(0, millis / 1000));
    }

    // ---- files ----

    /** A new, empty JPEG file in the app's pictures folder, for the camera to fill. */
    public static File createImageFile() throws IOException {
        File dir = AppContextHolder.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = AppContextHolder.context.getFilesDir();
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    public static void deleteFiles(String... paths) {
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) new File(path).delete();
        }
    }

    // ---- screens ----

    public static Drawable getThemedDrawable(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    public static Drawable resolveAttrDrawable(Context context, int attr) {
        return getThemedDrawable(context, attr);
    }

    /** True while the user lets the app offer updates (the update dialog's "don't ask again"). */
    public static boolean isUpdateCheckDue() {
        return prefs().getBoolean("check_update_automatically", true);
    }

    /**
     * A contact picked in SMS mode (the phone book returns its number as "send_sms") opens the
     * SMS dialog for that number.
     */
    public static void handleActivityResult(Intent data, Activity activity) {
        if (data == null || !data.hasExtra("send_sms")) return;
        Intent sms = new Intent().setClassName(activity, "com.elvalio.itelmobiledialer.dialogues.DialogSingleSMSActivity");
        activity.startActivity(sms.putExtra("number", data.getStringExtra("send_sms")));
    }
}
