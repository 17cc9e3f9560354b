/*
 * IntentService that turns each incoming intent into a posted notification and a launcher badge
 * count. IntentService handles queued intents one at a time on a worker thread. It reads the
 * badgeCount, title and content extras, cancels the notification it posted last, posts a new one
 * under the next id, and passes the count to ShortcutBadger.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.countrycom.bubbletone.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeIntentService extends IntentService {

    private NotificationManager notificationManager;

    /**
     * Starts at 0 and is incremented before notify, so the first notification posted uses id 1.
     */
    private int notificationId = 0;

    public BadgeIntentService() {
        super("BadgeIntentService");
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // onHandleIntent uses this manager on the worker thread, so it is set before super.onStart
        // queues the intent.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing badgeCount extra gives 0.
            final int badgeCount = intent.getIntExtra("badgeCount", 0);
            final String title = intent.getStringExtra("title");
            final String content = intent.getStringExtra("content");

            // Cancelling the previous id before incrementing leaves at most one of this service
            // instance's notifications shown; on the first call it cancels id 0, which nothing has
            // posted.
            notificationManager.cancel(notificationId);
            notificationId++;

            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();

            // The badge count is attached to the notification before it is posted on the next
            // line.
            ShortcutBadger.applyNotification(getApplicationContext(), notification, badgeCount);
            notificationManager.notify(notificationId, notification);
        }
    }

}
