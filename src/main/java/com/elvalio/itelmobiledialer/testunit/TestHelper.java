package com.elvalio.itelmobiledialer.testunit;

import android.util.Log;

/**
 * White-box checks of states that should not occur, logged where they do.
 */
public final class TestHelper {

    /** The main history answered with timestamp 0 yet a request was scheduled. */
    public static void onZeroTimestamp() {
        Log.w("whiteBoxHitLog", "Hit at " + TestType.ZERO_TIMESTAMP_HISTORY);
    }
}
