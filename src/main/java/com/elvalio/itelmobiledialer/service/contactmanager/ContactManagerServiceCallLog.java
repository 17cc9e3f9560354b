/*
 * Keeps the app's call log table in step with the system call log. A background task copies the
 * system log into CallLogDb in chunks whenever the system log changes, and once after creation
 * when the user is logged in. The static isLoading flag is claimed through tryStartLoading and
 * cleared when the task ends, so changes that arrive while a copy runs start no new copy. The
 * service is started rather than bound, and asks to be recreated if killed.
 */
package com.elvalio.itelmobiledialer.service.contactmanager;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.xdatabase.CallLogDb;
import com.elvalio.itelmobiledialer.xdatabase.DialerDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

public class ContactManagerServiceCallLog extends Service {
    /**
     * Shared by every instance and the static task. It is set before a task starts and cleared at
     * the end of its run.
     */
    private static volatile boolean isLoading=false;
    private volatile boolean destroyed=false;
    /**
     * Observer with no handler. Each change notification tries to claim the loading flag and, if
     * it wins, runs a copy on the shared thread pool.
     */
    private final ContentObserver callLogObserver=new ContentObserver(null) {
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (tryStartLoading()) {
                new CallLogLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Synchronized test-and-set on the class, so two concurrent callers cannot both get true. Only
     * the task's own run releases the flag.
     */
    private static synchronized boolean tryStartLoading() {
        if (isLoading) {
            return false;
        }
        isLoading = true;
        return true;
    }

    public void onCreate() {
        super.onCreate();
        // Bound to the looper of the thread running onCreate. Posting with zero delay runs the
        // first load after onCreate returns.
        Handler handler=new Handler();
        // Registered with descendants included, so changes below the calls URI also trigger a
        // copy.
        this.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, this.callLogObserver);
        if (AppPrefs.isLoggedIn()) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (tryStartLoading()) {
                        new CallLogLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, 0);
        }
    }

    public void onDestroy() {
        Log.d("ContactManagerService", "onDestroy()");
        // Unregistered so no further copies are triggered after destruction. A copy that is
        // already running carries on to its end.
        this.getContentResolver().unregisterContentObserver(this.callLogObserver);
        this.destroyed=true;
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, so it holds no reference to the service. It reads the call log through
     * DialerDatabase's resolver rather than the service's.
     */
    static final class CallLogLoaderTask extends AsyncTask {

        protected final void onPostExecute(Object objects) {
            super.onPostExecute(objects);
        }

        protected final Object doInBackground(Object[] objects) {
            ContactManagerServiceCallLog.isLoading=true;
            CallLogDb.logger.log("processCallLog tid = " + Long.toHexString(Thread.currentThread().getId()));
            try {
                // Queries every column and row of the system call log in default order. A null
                // cursor skips the copy, and the run only resets the flag.
                Cursor cursor = DialerDatabase.contentResolver.query(
                        android.provider.CallLog.Calls.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
                if (cursor != null) {
                    int offset = 0;
                    int limit = 2000;
                    int rowCount = 0;
                    // Clears the rows of callType 2 once, outside the chunk transactions, before
                    // any chunk is written.
                    CallLogDb.writeDb.execSQL("DELETE FROM log WHERE callType = 2");
                    // copy the system call log in chunks until a chunk yields no rows
                    do {

                        try {
                            // Each chunk gets its own transaction, committed only if
                            // copyCallLogChunk returns without throwing. endTransaction in finally
                            // rolls back a chunk that failed.
                            CallLogDb.writeDb.beginTransaction();
                            try {
                                rowCount = CallLogDb.CallLogWriter.copyCallLogChunk(cursor, offset, limit);
                                CallLogDb.writeDb.setTransactionSuccessful();
                            } finally {
                                CallLogDb.writeDb.endTransaction();
                            }
                            // Example: a first chunk of 2000 rows moves offset to 2000 and limit
                            // to 4000. A following chunk of 350 rows moves offset to 2350 and
                            // limit to 4350.
                            offset += rowCount;
                            limit = offset + 2000;
                            if (rowCount != 0) {
                                // CONTACT listeners are told after each non-empty chunk, so they
                                // can refresh while the copy is still running.
                                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                                // True when the chunk size is a multiple of 2000, such as a full
                                // first chunk of 2000 rows.
                                if (rowCount % 2000 == 0) {
                                    Thread.sleep(0);
                                }
                            }
                        } catch (Exception lE) {
                            CallLogDb.logger.log(lE.getLocalizedMessage());
                            // A failure in any chunk ends the loop after logging. Chunks already
                            // committed stay in the table.
                            rowCount = 0;
                        }
                    } while (rowCount != 0);
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception lE) {
                CallLogDb.logger.log(lE.getLocalizedMessage());
            }
            // Also reached after caught exceptions, so a failed copy does not block later ones.
            ContactManagerServiceCallLog.isLoading=false;
            return null;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The start intent is not
        // read.
        return START_STICKY;
    }
}
