package com.elvalio.itelmobiledialer.braodcast;

import android.content.Context;
import android.content.Intent;

public final class LocalBroadcaster {
    private static androidx.e.a.a manager;

    public LocalBroadcaster() {
    }

    /**
     * Must run before send, which uses the static manager set only here.
     */
    public static void init(Context context) {
        manager = androidx.e.a.a.a(context);
    }

    public static void send(Intent intent) {
        manager.a(intent);
    }
}
