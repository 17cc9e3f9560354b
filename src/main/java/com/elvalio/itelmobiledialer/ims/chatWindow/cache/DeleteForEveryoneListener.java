/*
 * Shows a second, explicit confirmation before deleting the selected messages for all
 * participants. The dialog is built on the activity captured at construction. "Yes" hands off to
 * DeleteAllListener, and "No" uses ClearSelectionListener, which drops the selection.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

final class DeleteForEveryoneListener implements DialogInterface.OnClickListener {
    /**
     * The activity hosts the follow-up dialog. The dialog's text comes from the application
     * context instead.
     */
    final Activity activity;

    DeleteForEveryoneListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first dialog is not dismissed here. The new dialog is simply shown over it.
     */
    public final void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder lBuilderUnblock = new AlertDialog.Builder(activity);
        lBuilderUnblock.setTitle(AppContextHolder.context.getString(R.string.delete_message));
        lBuilderUnblock.setMessage(AppContextHolder.context.getString(R.string.aryYouSureToDeleteSelectedMessagesForAll));
        lBuilderUnblock.setPositiveButton(AppContextHolder.context.getString(R.string.yes_button), new DeleteAllListener());
        lBuilderUnblock.setNegativeButton(AppContextHolder.context.getString(R.string.no_button), new ClearSelectionListener());
        AlertDialog lDialogUnblock = lBuilderUnblock.create();
        lDialogUnblock.show();
    }
}
