/*
 * Holding screen shown while a logged-in user's data loads: it registers the number, requests
 * permissions and, about 15 seconds later, replaces the task with the root screen. When
 * permissions are granted, it also starts the data and contact services and reloads the
 * last-contacts map in the background, then notifies a thread waiting on LastContacts.lock.
 * onResume repeats the registration broadcast and the missing-file sweep when credentials are
 * stored; unlike StartUpActivity it does not leave the screen itself. When the user is not logged
 * in, no timer starts and the screen stays until the user leaves it.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.contactmanager.ContactManagerServiceContact;
import com.elvalio.itelmobiledialer.service.data.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TimeWasteActivity extends BaseActivity {

    private final TagLogger logger = new TagLogger("timeWaste");
    /**
     * Counted up by the timer tasks, which run on the Timer's own background thread, not the main
     * thread.
     */
    int elapsedMillis = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.log("onCreate of time waste");

        setTheme(R.style.StartUpScreens);
        setContentView(R.layout.time_waste_activity_layout);

        // Called on every creation, whether or not the user is logged in.
        NumberRegistrar.register();

        if (AppPrefs.isLoggedIn()) {
            PermissionHelper.PermissionChecker checker = PermissionHelper.PermissionChecker.check(this);
            // Which callback runs depends on the outcome of the request; both paths reach the root
            // screen after the same countdown.
            checker.request(this, new PermissionCallback() {
                @Override
                public void onGranted() {
                    startService(new Intent(TimeWasteActivity.this, CommonDataLoaderService.class));
                    startService(new Intent(TimeWasteActivity.this, ContactManagerServiceContact.class));

                    // Moves on to the main screen after 15 seconds
                    final Timer timer = new Timer();
                    // The first tick runs after 100 ms and then one every 1000 ms. Fifteen ticks
                    // take elapsedMillis from 0 to 15000, so the switch happens at about 100 + 14
                    // × 1000 = 14100 ms after scheduling.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            elapsedMillis += 1000;
                            if (elapsedMillis >= 15000) {
                                // Cancelled first so no further tick fires. startActivity and
                                // finish are then called from the timer thread.
                                timer.cancel();
                                Intent intent = new Intent(TimeWasteActivity.this, RootActivity.class);
                                // CLEAR_TASK together with NEW_TASK leaves RootActivity as the
                                // only activity in the task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                );
                                startActivity(intent);
                                finish();
                            }
                        }
                    }, 100, 1000);

                    // Runs alongside the countdown; the switch to the root screen does not wait
                    // for it to finish.
                    new LoadLastContactTask().execute();
                }

                @Override
                public void onDenied() {
                    // Denial starts the same countdown but skips the services and the contact
                    // load.
                    final Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            elapsedMillis += 1000;
                            if (elapsedMillis >= 15000) {
                                timer.cancel();
                                Intent intent = new Intent(TimeWasteActivity.this, RootActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                );
                                startActivity(intent);
                                finish();
                            }
                        }
                    }, 100, 1000);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("DialerPref", MODE_PRIVATE);
        // Both stored credentials must be non-empty; otherwise neither the registration request
        // nor the sweep runs.
        if (!(preferences.getString("username", "").length() > 0 && preferences.getString("password", "").length() > 0))
            return;
        startRegistration();

        long backup_date = getSharedPreferences("DialerPref", MODE_PRIVATE).getLong("last_backup_date", 0);
        long backup_size = getSharedPreferences("DialerPref", MODE_PRIVATE).getLong("last_backup_size", 0);
        // After a restored backup, messages whose files no longer exist are marked as removed
        if (backup_size != 0 || backup_date != 0) {
            Cursor cursor = DataHelper.getInstance(this).loadGroupFileMessages();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Log.e("HTTP", "Cursor total downloaded file: group " + cursor.getCount());
                    cursor.moveToFirst();
                    do {
                        Log.e("HTTP", "Cursor Pending File  group messages: Download " + cursor.getString(cursor.getColumnIndex("callerid")) + " " + cursor.getString(cursor.getColumnIndex("file_path")) + " " + cursor.getString(cursor.getColumnIndex("deliverystatus")));
                        String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                        if (!android.text.TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (!file.exists()) {
                                DataHelper.getInstance(this).updateGroupMessageDeliveryStatus(cursor.getString(cursor.getColumnIndex("callerid")), 404);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            Cursor oneToOneCursor = DataHelper.getInstance(this).loadFileMessages();
            if (oneToOneCursor != null) {
                if (oneToOneCursor.getCount() > 0) {
                    Log.e("HTTP", "Cursor total downloaded file:  " + oneToOneCursor.getCount());
                    oneToOneCursor.moveToFirst();
                    do {
                        Log.e("HTTP", "Cursor Pending File messages: Download " + oneToOneCursor.getString(oneToOneCursor.getColumnIndex("callerid")) + " " + oneToOneCursor.getString(oneToOneCursor.getColumnIndex("file_path")) + " " + oneToOneCursor.getString(oneToOneCursor.getColumnIndex("deliverystatus")));
                        String filePath = oneToOneCursor.getString(oneToOneCursor.getColumnIndex("file_path"));
                        if (!android.text.TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (!file.exists()) {
                                DataHelper.getInstance(this).updateMessageDeliveryStatus(oneToOneCursor.getString(oneToOneCursor.getColumnIndex("callerid")), 404);
                            }
                        }
                    } while (oneToOneCursor.moveToNext());
                }
                oneToOneCursor.close();
            }
        }

    }


    /**
     * Synchronized on this activity; sends only an empty start_registration extra under the
     * dialerguiintent action.
     */
    private synchronized void startRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ActivityHelper.onUserLeave();
    }

    /**
     * A raw AsyncTask whose only work is loadLastContact on a background thread. onPostExecute
     * casts the null result to Void, which succeeds because null can be cast to any reference
     * type.
     */
    final class LoadLastContactTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadLastContact();
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            super.onPostExecute((Void) aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads LastContacts anew and then merges the saved map over it. Any failure, such
     * as a missing file or a wrong type, is logged, and the lists keep whatever create produced.
     */
    private Void loadLastContact() {
        // The shared map is replaced before anything is read. putAll then overwrites any key that
        // the fresh result already holds with the value from the file.
        LastContacts.lastContacts = LastContacts.load(this);
        Context context = this;
        // Try-with-resources closes both streams even when readObject throws. A missing file
        // raises FileNotFoundException, and a stored object of another type fails the unchecked
        // cast with ClassCastException; both are caught below.
        try (FileInputStream fis = context.openFileInput("LAST_CONTACT.txt");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            ConcurrentHashMap map = (ConcurrentHashMap) is.readObject();
            LastContacts.lastContacts.putAll(map);
        } catch (Exception e) {
            Log.e("SubscribeThread", "LoadLastContactFromFile", e);
        }

        // Wakes up whoever waits for the last contacts to be loaded
        try {
            // The monitor must be held to call notify. notify, unlike notifyAll, releases at most
            // one waiting thread, and it runs even when reading the file failed.
            synchronized (LastContacts.lock) {
                LastContacts.lock.notify();
            }
        } catch (Exception e) {

        }
        return null;
    }
}
