/*
 * Runs the local-only delete path by opening MessageSelection's confirmation dialog on the stored
 * activity.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.app.Activity;
import android.content.DialogInterface;

final class DeleteForMyselfListener implements DialogInterface.OnClickListener {
    final Activity activity;

    DeleteForMyselfListener(Activity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        MessageSelection.confirmDelete(activity);
    }
}
