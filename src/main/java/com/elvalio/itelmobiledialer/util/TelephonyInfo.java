/*
 * Collects the device's own numbers into a list with no duplicates and no empty entries. On API 22
 * and above it takes every active subscription's number first, then the line-1 number from the
 * telephony service. A single instance holds the application context and serves all callers.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the device's SIM cards, as far as the SIMs and the permissions tell them.
 */
public final class TelephonyInfo {
    private static TelephonyInfo instance;
    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) instance = new TelephonyInfo(context);
        return instance;
    }

    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            // SubscriptionManager exists from API 22; older devices get only the line-1 number.
            if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = sm == null ? null : sm.getActiveSubscriptionInfoList();
                for (int i = 0; subscriptions != null && i < subscriptions.size(); i++) {
                    String number = subscriptions.get(i).getNumber();
                    if (!TextUtils.isEmpty(number) && !numbers.contains(number)) numbers.add(number);
                }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This can equal a number already taken from a subscription; the contains check keeps
            // a single copy.
            String line = tm == null ? null : tm.getLine1Number();
            if (!TextUtils.isEmpty(line) && !numbers.contains(line)) numbers.add(line);
        } catch (SecurityException e) {
            // without the phone permissions no number is known
        }
        // Empty when nothing is readable. If a SecurityException stopped the lookup partway, the
        // numbers found before it are still returned.
        return numbers;
    }
}
