package com.elvalio.itelmobiledialer.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work from background threads to the main thread (views, toasts).
 */
public final class MainThreadPoster {
    private static MainThreadPoster instance;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MainThreadPoster getInstance() {
        if (instance == null) instance = new MainThreadPoster();
        return instance;
    }
}
