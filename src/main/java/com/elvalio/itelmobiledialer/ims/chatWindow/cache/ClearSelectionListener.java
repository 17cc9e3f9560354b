/*
 * Dialog button handler that empties the shared message selection, which refreshes its listener,
 * then closes the dialog.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.content.DialogInterface;

final class ClearSelectionListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        MessageSelection.clear();
        dialog.dismiss();
    }
}
