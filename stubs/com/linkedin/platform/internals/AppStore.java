package com.linkedin.platform.internals;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the LinkedIn SDK (not served): the buttons of the dialog that offers LinkedIn's
 * app when it is missing.
 */
public class AppStore {
    /** Opens LinkedIn's app in the store, or its store web page where no store app is. */
    public static class DownloadListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        public DownloadListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.linkedin.android")));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.linkedin.android")));
            }
            dialog.dismiss();
        }
    }

    public static class CancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
