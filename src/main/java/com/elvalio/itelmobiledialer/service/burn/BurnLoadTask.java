/*
 * Reloads pending burn-timer entries from the database on a background thread and hands them to
 * BurnMessageHelper's worker. doInBackground replaces the shared burnTimerEntries map, fills it
 * from the burn-message rows keyed by caller id, recomputes the sweep interval and, when at least
 * one row was loaded, starts the helper's burnRunnable on a new thread. With no rows no thread is
 * started here, and the helper's burnReceiver starts it later once entries exist.
 */
package com.elvalio.itelmobiledialer.service.burn;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.BurnEntry;
import com.elvalio.itelmobiledialer.database.DataHelper;

import java.util.concurrent.ConcurrentHashMap;

public final class BurnLoadTask extends AsyncTask {
    final BurnMessageHelper helper;

    public BurnLoadTask(BurnMessageHelper burnMessageHelper) {
        super();
        this.helper = burnMessageHelper;
    }

    protected final Object doInBackground(Object[] params) {
        // A fresh map on every run, so entries from an earlier load are dropped rather than
        // merged.
        BurnMessageHelper.burnTimerEntries = new ConcurrentHashMap<>();
        // visibleMessages is created once, before the worker can start, and kept across reloads.
        if (BurnMessageHelper.visibleMessages == null) {
            BurnMessageHelper.visibleMessages = new ConcurrentHashMap<>();
        }
        Log.i("BurnThread", "loadBurnMessageEntries()");
        // Rows are loaded only when both a username and a password are stored; otherwise the map
        // stays empty.
        if (this.helper.mPref.getString("username", "").length() > 0 && this.helper.mPref.getString("password", "").length() > 0) {
            Cursor burnMessageInfo = DataHelper.getInstance(this.helper.context).getBurnMessageInfo();
            // moveToFirst returns false on an empty cursor, so the loop and the thread start are
            // skipped when there are no rows.
            if (burnMessageInfo != null && burnMessageInfo.moveToFirst() && burnMessageInfo.getCount() > 0) {
                do {
                    BurnEntry burnEntry = new BurnEntry();
                    burnEntry.callerId = burnMessageInfo.getString(burnMessageInfo.getColumnIndex("callerid"));
                    burnEntry.number = burnMessageInfo.getString(burnMessageInfo.getColumnIndex("number"));
                    burnEntry.entryType = burnMessageInfo.getInt(burnMessageInfo.getColumnIndex("entry_type"));
                    burnEntry.burnTime = burnMessageInfo.getInt(burnMessageInfo.getColumnIndex("burn_time"));
                    burnEntry.burnEntryTime = burnMessageInfo.getLong(burnMessageInfo.getColumnIndex("burn_entry_time"));
                    burnEntry.burnTimerIndex = burnMessageInfo.getInt(burnMessageInfo.getColumnIndex("burn_timer_index"));
                    // Keyed by callerId, so a later row with the same caller id replaces the
                    // earlier one.
                    BurnMessageHelper.burnTimerEntries.put(burnEntry.callerId, burnEntry);
                } while (burnMessageInfo.moveToNext());
                Log.v("BurnThread", "Creating at onCreate");
                // The delay is computed before the thread starts so its first sleep already uses
                // the loaded burn times.
                BurnMessageHelper.recalculateBurnDelay();
                this.helper.burnThread = new Thread(this.helper.burnRunnable);
                this.helper.burnThread.start();
            }
            // Closed on both paths, whether or not any row was read.
            if (burnMessageInfo != null) {
                burnMessageInfo.close();
            }
        }
        Log.i("BurnThread", "loadBurnMessageEntries: mBurnTimerEntryMap.size(): " + BurnMessageHelper.burnTimerEntries.size());
        return null;
    }
}
