/*
 * Writes lines to the Android log, either through static methods given a tag on each call or
 * through an instance bound to one tag. The instance's log(Object) picks the output by type: a
 * cursor is dumped row by row, a throwable is logged at error level with its stack trace. Every
 * message passes through String.valueOf, so a null message appears as the text null.
 */
package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.Arrays;

/**
 * Debug log lines under one tag, kept per feature so that a feature's trace can be read alone.
 */
public final class TagLogger {
    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void log(String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void log(Object value) {
        // Cursor is checked before Throwable; any other value, null included, is logged as its
        // String.valueOf text.
        if (value instanceof Cursor) logCursor((Cursor) value);
        else if (value instanceof Throwable) logException((Throwable) value);
        else log(String.valueOf(value));
    }

    public void print(String message) {
        log(message);
    }

    public void debug(String message) {
        log(message);
    }

    public void info(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public void error(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void logException(Throwable e) {
        // getMessage may be null, hence String.valueOf; passing the throwable as well puts its
        // stack trace in the log.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public void logArray(Object[] values) {
        log(Arrays.toString(values));
    }

    public void logCursor(Cursor cursor) {
        log(DatabaseUtils.dumpCursorToString(cursor));
    }
}
