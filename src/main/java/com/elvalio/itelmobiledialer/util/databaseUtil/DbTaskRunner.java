/*
 * Runs one of two queries on the shared background pool, then posts the cursor to the main thread.
 * There the callback reads it, and the runner closes it as soon as the callback returns.
 */
package com.elvalio.itelmobiledialer.util.databaseUtil;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.MainThreadPoster;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;

/**
 * Runs a screen's database read off the main thread and hands the cursor back on it.
 */
public final class DbTaskRunner {
    private static final DbTaskRunner instance = new DbTaskRunner();

    public static DbTaskRunner getInstance() {
        return instance;
    }

    public void executeRead(DBTaskIdentifier task, String argument, QueryCallback callback) {
        ThreadHelper.execute(() -> {
            Cursor cursor = null;
            try {
                // Any identifier other than ReadGroupById runs the message query by ocid.
                cursor = task == DBTaskIdentifier.ReadGroupById
                        ? GroupDatabase.GroupQuery.queryGroupById(argument)
                        : CompositeDb.MessageQueries.queryMessagesByOcid(argument);
            } catch (RuntimeException e) {
                ToastUtil.reportException(e);
            }
            // An effectively final copy lets the posted lambda capture it; a failed query leaves
            // it null.
            Cursor result = cursor;
            MainThreadPoster.getInstance().handler.post(() -> {
                callback.onQueryFinished(result);
                // Closed right after the callback, so the callback must not keep the cursor for
                // later use.
                if (result != null) result.close();
            });
        });
    }
}
