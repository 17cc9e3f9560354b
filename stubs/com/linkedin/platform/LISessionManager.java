package com.linkedin.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.linkedin.platform.listeners.AuthListener;

/**
 * Stand-in for the LinkedIn SDK (not served): one session per process, and the listener waiting
 * for the result of LinkedIn's authorization screen.
 */
public class LISessionManager {
    public static final String TAG = LISessionManager.class.getSimpleName();
    private static LISessionManager instance;

    public final Context ctx;
    public final LISession session = new LISession();
    public AuthListener authListener;

    private LISessionManager(Context ctx) {
        this.ctx = ctx;
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences getSharedPref() {
        return ctx.getSharedPreferences("li_shared_pref_store", Context.MODE_PRIVATE);
    }
}
