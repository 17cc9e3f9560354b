package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's JobService (the library is not served): the job runs when
 * its service is started, with the start intent's extras as the job's extras. a is onStartJob; a
 * job that has no work left, or is finished, stops the service.
 */
public abstract class JobService extends Service {

    public abstract boolean a(JobParameters params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (!a(() -> extras)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
