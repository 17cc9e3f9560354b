package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.RetryEntry;
import com.elvalio.itelmobiledialer.ims.retry.FileRetryHelper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Resends files whose upload failed. The rows of table_file_retry are kept in a static map keyed
 * by callerid; one worker thread resends each entry when its retry time comes and sleeps until
 * the next one. FILE_RETRY_CHANGE_ACTION wakes it when entries are added or removed.
 */
public final class FileRetryManager {
    static final ConcurrentHashMap<String, RetryEntry> retryEntries = new ConcurrentHashMap<>();
    private static final Object lock = new Object();
    private static boolean changePending;
    public Context context;
    public volatile boolean active = true;
    private Thread retryThread;

    public FileRetryManager(Context context) {
        this.context = context;
    }

    public static void track(RetryEntry entry) {
        retryEntries.put(entry.callerId, entry);
    }

    public static void removeByCallId(String callId) {
        retryEntries.remove(callId);
    }

    /** numbers is comma separated, as DataHelper deletes the chats of several numbers or groups. */
    public static void removeByNumbers(String numbers) {
        for (String number : numbers.split(",")) {
            retryEntries.values().removeIf(entry -> number.trim().equals(entry.number));
        }
    }

    public BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                changePending = true;
                lock.notify();
            }
        }
    };

    /** Loads the stored entries and starts the worker once. */
    public final synchronized void retryPendingFiles() {
        Cursor cursor = DataHelper.getInstance(context).getFileRetryEntries();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                RetryEntry entry = new RetryEntry();
                entry.callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                entry.number = cursor.getString(cursor.getColumnIndex("number"));
                entry.messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
                entry.retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
                String time = cursor.getString(cursor.getColumnIndex("retry_time"));
                entry.retryTime = time == null || time.isEmpty() ? 0L : Long.parseLong(time);
                // the table keeps no chat kind: a callerid that is no one-to-one message is a group's
                entry.entryType = DataHelper.getInstance(context).getMessage(entry.callerId, false) == null ? (short) 1 : 0;
                retryEntries.putIfAbsent(entry.callerId, entry);
            }
            cursor.close();
        }
        if (retryThread == null) {
            retryThread = new Thread(this::retryLoop, "FileRetryThread");
            retryThread.setDaemon(true);
            retryThread.start();
        }
    }

    private void retryLoop() {
        while (active) {
            long now = System.currentTimeMillis();
            long next = 0L;
            for (RetryEntry entry : retryEntries.values()) {
                if (entry.retryTime > now) {
                    next = next == 0L ? entry.retryTime : Math.min(next, entry.retryTime);
                    continue;
                }
                // A failed resend stores a new entry through FileRetryHelper.scheduleFileRetry.
                retryEntries.remove(entry.callerId);
                DataHelper dataHelper = DataHelper.getInstance(context);
                dataHelper.deleteRetryEntry(entry.callerId);
                Log.i("fileretry", "resending " + entry.callerId);
                try {
                    FileRetryHelper.resendFile(context, dataHelper, entry.callerId, entry.entryType == 1, entry.number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                synchronized (lock) {
                    if (!changePending) {
                        lock.wait(next == 0L ? 0L : Math.max(1L, next - System.currentTimeMillis()));
                    }
                    changePending = false;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
