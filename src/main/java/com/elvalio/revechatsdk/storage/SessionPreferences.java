/*
 * Stores three string ids in the private preferences file revechatsdk_session, one key each; a
 * getter returns null until its setter has run. Setters write with apply, so the value is readable
 * at once in this process while the disk write finishes later.
 */
package com.elvalio.revechatsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ids that outlive one chat screen: the visitor id, the tab id and the visitor session id.
 */
public final class SessionPreferences {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("revechatsdk_session", Context.MODE_PRIVATE);
    }

    public static String getVisitorId(Context context) {
        return prefs(context).getString("visitor_id", null);
    }

    public static void setVisitorId(Context context, String visitorId) {
        // Passing null removes the key, so the getter returns null again.
        prefs(context).edit().putString("visitor_id", visitorId).apply();
    }

    public static String getTabId(Context context) {
        return prefs(context).getString("tab_id", null);
    }

    public static void setTabId(Context context, String tabId) {
        prefs(context).edit().putString("tab_id", tabId).apply();
    }

    public static String getVisitorSessionId(Context context) {
        return prefs(context).getString("visitor_session_id", null);
    }

    public static void setVisitorSessionId(Context context, String visitorSessionId) {
        prefs(context).edit().putString("visitor_session_id", visitorSessionId).apply();
    }
}
