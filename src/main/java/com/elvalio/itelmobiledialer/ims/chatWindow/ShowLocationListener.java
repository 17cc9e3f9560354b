/*
 * Dismisses the dialog first, then asks the hosting activity to show the location if it implements
 * Controllable; other activities get only the dismissal.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.Controllable;

final class ShowLocationListener implements View.OnClickListener {

    private final Dialog dialog;
    private final Activity activity;

    ShowLocationListener(Dialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        if (activity instanceof Controllable)
            ((Controllable) activity).onRequest(Controllable.RequestType.ShowLocation);
    }
}
