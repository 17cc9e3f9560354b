package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.loader.app.LoaderManager;

/**
 * Called from a screen's onCreate with its loader manager, which getting it there creates before
 * any loader starts. In a debuggable build loaders then log each start, load and result.
 */
public final class LoaderInitializer {
    public static void init(Context context, LoaderManager loaderManager) {
        LoaderManager.enableDebugLogging((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
