/*
 * A started service that keeps a push broadcast receiver registered while it runs and has an alarm
 * start it again. onCreate registers the receiver and onDestroy unregisters it. onStartCommand and
 * onDestroy both call scheduleRestartAlarm, which limits rescheduling through a next-allowed time
 * stored in the DialerPref preferences. onTaskRemoved schedules a shorter restart without that
 * limit.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;

public class PushStickyService extends Service {

    /**
     * Created along with the service. onDestroy must unregister this same instance that onCreate
     * registered.
     */
    GCMMessageReceiver gcmReceiver = new GCMMessageReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        scheduleRestartAlarm();

        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    private void scheduleRestartAlarm() {
        long currentTimeMillis = System.currentTimeMillis();
        // Defaulting to the current time makes the first call schedule at once when no time is
        // stored yet.
        long alarmTime = getSharedPreferences("DialerPref", MODE_PRIVATE).getLong("key_alarm_time", currentTimeMillis);

        // For example, a start at time T schedules an alarm and stores T + 900000. A second start
        // at T + 60000 only logs, until T + 900000 has passed.
        if (currentTimeMillis >= alarmTime) {
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), PushStickyService.class), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. 15 * 60_000 ms is 15
            // minutes.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60_000, pendingIntent);
            // Stores the time after which the next call may schedule again.
            getSharedPreferences("DialerPref", MODE_PRIVATE).edit().putLong("key_alarm_time", currentTimeMillis + 15 * 60_000).apply();
        } else {
            Log.e("alarm", " time not expired yet");
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
        intentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        // Only senders holding the push SEND permission can deliver these two actions to the
        // receiver.
        registerReceiver(gcmReceiver, intentFilter, "com.google.android.c2dm.permission.SEND", null);
        Log.e("push", " on create  called");
    }

    @Override
    public void onDestroy() {
        Log.e("push", " on destroy command  called");
        // Pairs with the registration in onCreate.
        unregisterReceiver(gcmReceiver);

        scheduleRestartAlarm();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("push", " on task removed  called");
        getSharedPreferences("DialerPref", MODE_PRIVATE).edit().putInt("key_protected_apps_flag", 100).commit();
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), PushStickyService.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Requests a restart after 30000 ms (30 seconds), without reading or updating
        // key_alarm_time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pendingIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("push", " on trim memory  called");
    }
}
