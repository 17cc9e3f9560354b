package com.elvalio.itelmobiledialer.util.databaseUtil;

import android.database.Cursor;

/**
 * Receives a DbTaskRunner read's cursor on the main thread (null where the read failed).
 */
public interface QueryCallback {
    void onQueryFinished(Cursor cursor);
}
