/*
 * Shows toasts from any thread by posting them to the main looper with the application context
 * from AppContextHolder, and writes log lines under the fixed tag ToastUtil. The show variants all
 * end in the same short toast; only the warning and error ones also log. The Exception variant
 * logs the stack trace before showing the localized message.
 */
package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Short messages to the user, and the debug log lines that go with them.
 */
public final class ToastUtil {
    private static final String TAG = "ToastUtil";

    public static void show(String message) {
        // Callers run on worker threads too; a toast is made on the main thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(AppContextHolder.context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(String message) {
        show(message);
    }

    public static void showMessage(String message) {
        show(message);
    }

    public static void showSuccess(String message) {
        show(message);
    }

    public static void showNotice(String message) {
        show(message);
    }

    public static void showWarning(String message) {
        Log.w(TAG, message);
        show(message);
    }

    public static void showError(String message) {
        Log.e(TAG, message);
        show(message);
    }

    public static void showError(Exception e) {
        reportException(e);
        // getLocalizedMessage can be null for an exception created without a message.
        show(e.getLocalizedMessage());
    }

    // Meant for developers: logged, never shown.
    public static void showDebug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Each element goes on its own line as its index and value; a null array logs nothing.
     */
    public static void logArray(String[] values) {
        for (int i = 0; values != null && i < values.length; i++) {
            Log.d(TAG, i + ": " + values[i]);
        }
    }

    public static void reportException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logCursor(Cursor cursor) {
        Log.d(TAG, DatabaseUtils.dumpCursorToString(cursor));
    }

    public static void closeCursor(Cursor cursor) {
        // Null and already closed cursors are skipped, so a caller may call this from a finally
        // block without checking first.
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }
}
