/*
 * Wraps android.util.Log with a tag and a level fixed at construction. log picks the Log method
 * that matches the level. error always logs at error level. The constructor is package-private.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.util.Log;

/**
 * This is a basic logger class. Currently based on android.util.Log.
 */
public final class XLogger {

    private String tag;
    private LogLevel level;

    XLogger(String tag, LogLevel level) {
        this.tag = tag;
        this.level = level;
    }

    public final void error(String msg) {
        Log.e(tag, msg);
    }

    public final void log(String msg) {
        // A null message is logged as "NULL", because the Log methods need a message; error does
        // no such replacement.
        String s = (msg == null) ? "NULL" : msg;

        switch (level) {
            case VERBOSE:
                Log.v(tag, s);
                break;
            case DEBUG:
                Log.d(tag, s);
                break;
            case INFO:
                Log.i(tag, s);
                break;
            case WARN:
                Log.w(tag, s);
                break;
            case ERROR:
                Log.e(tag, s);
                break;
            default:
                Log.d(tag, s);
        }
    }

    enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR;
    }
}
