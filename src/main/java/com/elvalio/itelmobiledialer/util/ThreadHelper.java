package com.elvalio.itelmobiledialer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network sends and other slow work off the main thread, on one shared pool.
 */
public final class ThreadHelper {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static void runInBackground(Runnable task) {
        execute(task);
    }
}
