/*
 * Writes key exchange messages to the Android debug log under the tag the caller gives.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.util.Log;

/** The key exchange's log. */
final class E2ELogger {
    private E2ELogger() {
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
