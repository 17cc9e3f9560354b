/*
 * Process-wide singleton that keeps a Handler loop running both retry tasks and runs that loop
 * faster while failures remain. Each run of retryRunnable starts both tasks and reposts itself
 * after 10 s at high priority (1) or 60 s at normal (0). The tasks write their counts back and
 * call updateRetryPriority, which switches priority and restarts the loop after 5 s when it goes
 * from normal to high.
 */
package com.elvalio.itelmobiledialer.ims.b.a;

import android.content.Context;
import android.os.Handler;

import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.concurrent.atomic.AtomicInteger;

public final class RetryScheduler {
    /**
     * Created lazily without synchronization, and the context given on the first call is the one
     * kept.
     */
    static RetryScheduler instance;
    AtomicInteger confideFailedCount;
    Context context;
    AtomicInteger groupFailedCount;
    public Handler handler;
    public final String logTag;
    AtomicInteger pendingCount;
    public Runnable retryRunnable;
    /**
     * A value of 1 means high; any other value logs as Normal and gives the 60 s delay.
     */
    AtomicInteger retryPriority;

    private void setRetryPriority(int priority) {
        this.retryPriority.set(priority);
        String logTag = "MultipartViaFileRetry";
        StringBuilder priStr = new StringBuilder();
        priStr.append("Retry priority hase set to: ");
        boolean isHigh = priority == 1;
        priStr = isHigh ? priStr.append("High") : priStr.append("Normal");
        String priStrClosed = priStr.toString();
        TagLogger.debug(logTag, priStrClosed);
    }

    public static RetryScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new RetryScheduler(context);
        }
        return instance;
    }

    public final void scheduleRetry() {
        // Removing pending posts first matters because the runnable reposts itself, so repeated
        // calls would otherwise start parallel loops.
        this.handler.removeCallbacks(this.retryRunnable);
        this.handler.postDelayed(this.retryRunnable, 3000L);
    }

    final void updateRetryPriority() {
        int previousPriority = this.retryPriority.get();
        // High priority (1) while any failed messages are pending, else normal (0)
        boolean hasFailures = false;
        // Priority is high when any one of the group, pending or confide counters is non-zero.
        if ((this.groupFailedCount.get() != 0) ||
                (this.pendingCount.get() != 0) || (this.confideFailedCount.get() != 0)) {
            hasFailures = true;
        }
        int newPriority = 0;
        if (hasFailures) {
            newPriority = 1;
        }
        this.setRetryPriority(newPriority);
        // Only the change from 0 to 1 reposts; staying high or dropping to normal leaves the
        // queued run, which reads the priority when it next fires.
        if (previousPriority == 0 && this.retryPriority.get() == 1) {
            this.handler.removeCallbacks(this.retryRunnable);
            this.handler.postDelayed(this.retryRunnable,5000L);
        }
    }

    private RetryScheduler(Context context) {
        this.logTag = "MultipartViaFileRetry";
        this.retryRunnable = new Runnable() {
            public final void run() {
                Context appContext = RetryScheduler.this.context;
                ConfideRetryTask confideTask = new ConfideRetryTask(appContext);
                String[] params = new String[0];
                confideTask.execute(params);
                appContext = RetryScheduler.this.context;
                params = new String[0];
                FileUploadRetryTask fileTask = new FileUploadRetryTask(appContext);
                fileTask.execute(params);
                // Reposting goes through the singleton's handler and runnable, so the loop keeps a
                // single chain.
                RetryScheduler scheduler = getInstance(RetryScheduler.this.context);
                Handler schedulerHandler = scheduler.handler;
                Runnable runnable = scheduler.retryRunnable;
                // Reschedule: every 10 s at high priority, every 60 s otherwise
                long normalDelay = 60000L;
                long delay = normalDelay;
                int priority = scheduler.retryPriority.get();
                int highPriority = 1;
                boolean isHighPriority = priority == highPriority;
                if (isHighPriority) {
                   delay = 10000L;
                }

                schedulerHandler.postDelayed(runnable, delay);
            }
        };
        // Keeping the application context stops the long-lived singleton from holding on to an
        // activity.
        this.context = context.getApplicationContext();
        // A Handler built with no Looper argument binds to the calling thread's looper, so the
        // first getInstance call must come from a thread that has one.
        this.handler = new Handler();
        // Starting at high priority means the loop repeats every 10 s until the tasks report zero
        // failures.
        this.retryPriority = new AtomicInteger(1);
        this.groupFailedCount = new AtomicInteger(0);
        this.pendingCount = new AtomicInteger(0);
        this.confideFailedCount = new AtomicInteger(0);
    }
}
