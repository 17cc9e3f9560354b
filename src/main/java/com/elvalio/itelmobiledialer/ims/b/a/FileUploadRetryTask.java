/*
 * Loads failed group long messages from the database off the main thread, then in onPostExecute
 * stores their count in the scheduler's group counter, recomputes retry priority, and passes the
 * cursor to ChatService.resendFailedFileMessages. Errors here are only printed, without a toast.
 */
package com.elvalio.itelmobiledialer.ims.b.a;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.ChatService;
import com.elvalio.itelmobiledialer.util.TagLogger;

public final class FileUploadRetryTask extends AsyncTask {
    Context context;
    FileUploadRetryTask(Context context) {
        this.context = context;
    }

    protected final void onPreExecute() {
    }

    protected final Object doInBackground(Object[] params) {
        return DataHelper.getInstance(this.context).getFailedGroupLongMessages();
    }

    protected final void onPostExecute(Object data) {
        Cursor cursor = (Cursor)data;

        try {
            RetryScheduler scheduler = RetryScheduler.getInstance(this.context);
            int count;
            // A null cursor counts as zero group failures and is still handed on to the resend
            // call.
            if (cursor == null) {
                count = 0;
            } else {
                count = cursor.getCount();
            }

            scheduler.groupFailedCount.set(count);
            TagLogger.debug("MultipartViaFileRetry", "GroupIM failed updated to: " + scheduler.groupFailedCount);
            // This must follow the count update, or the priority would be computed from the
            // previous group count.
            RetryScheduler.getInstance(this.context).updateRetryPriority();
            ChatService.resendFailedFileMessages(this.context, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
