package com.elvalio.itelmobiledialer.util;

import android.os.Looper;

/**
 * Readies the calling thread for the handlers and animations a screen schedules.
 */
public final class UiUtil {

    public static void prepare() {
        if (Looper.myLooper() == null) Looper.prepare();
    }
}
