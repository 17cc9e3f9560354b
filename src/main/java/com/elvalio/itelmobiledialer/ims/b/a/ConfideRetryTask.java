/*
 * Loads failed long messages from the database off the main thread, then in onPostExecute stores
 * their count in the shared RetryScheduler, has it recompute its retry priority, and hands the
 * cursor to ChatService to resend.
 */
package com.elvalio.itelmobiledialer.ims.b.a;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.ChatService;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;

public final class ConfideRetryTask extends AsyncTask {
    Context context;
    ConfideRetryTask(Context context) {
        this.context = context;
    }

    protected final void onPreExecute() {
    }

    protected final Object doInBackground(Object[] params) {
        return DataHelper.getInstance(this.context).getFailedLongMessages();
    }

    protected final void onPostExecute(Object result) {
        Cursor cursor = (Cursor)result;

        try {
            RetryScheduler scheduler = RetryScheduler.getInstance(this.context);
            int count;
            // A null cursor counts as zero failures and is still passed on to the resend call.
            if (cursor == null) {
                count = 0;
            } else {
                count = cursor.getCount();
            }

            scheduler.confideFailedCount.set(count);
            TagLogger.debug("MultipartViaFileRetry", "ConfideIM Failed updated to: " + scheduler.confideFailedCount);
            // The count has to be stored first so that the recomputed priority takes this task's
            // result into account.
            RetryScheduler.getInstance(this.context).updateRetryPriority();
            ChatService.resendFailedConfideMessages(this.context, cursor);
        } catch (Exception e) {
            ToastUtil.showError(e);
            e.printStackTrace();
        }

    }
}
