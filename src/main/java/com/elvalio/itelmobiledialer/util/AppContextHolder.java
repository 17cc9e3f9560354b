package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.notification.PreferenceStore;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;

/**
 * The application (the manifest names it): holds the app context, its resources and the activity
 * in front, for code that has no context of its own.
 */
public class AppContextHolder extends Application implements Application.ActivityLifecycleCallbacks {
    public static Context context;
    public static Context appContext;
    public static Resources resources;
    public static Activity activity;
    private static AppContextHolder instance;

    public static AppContextHolder getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = appContext = this;
        resources = getResources();
        LocalBroadcaster.init(this);
        PreferenceStore.init(this);
        AppPrefs.init(this);
        com.elvalio.itelmobiledialer.data.PreferenceStore.init(this);
        // The call buttons send their requests through IntentUtil's action table.
        IntentUtil.init(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        activity = a;
    }

    @Override
    public void onActivityResumed(Activity a) {
        activity = a;
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Keeps no finished activity alive; the next one to start or resume takes its place.
        if (activity == a) activity = null;
    }

    // The other steps of an activity's life leave the one in front unchanged.
    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
