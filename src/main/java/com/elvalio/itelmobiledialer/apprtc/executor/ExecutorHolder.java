package com.elvalio.itelmobiledialer.apprtc.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread on which all WebRTC work of a call runs, in the order it was queued. A release
 * shuts it down; the next call's work makes a new one.
 */
public final class ExecutorHolder {
    public static volatile ExecutorService executor;

    public static synchronized void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public static void execute(Runnable task) {
        ensureExecutor();
        executor.execute(task);
    }
}
