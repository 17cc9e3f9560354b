/*
 * Run on the UI thread through runOnUiThread: it first refreshes the forwarding toggle, then shows
 * the message as a short CustomToast if the manager still has an activity.
 */
package com.elvalio.itelmobiledialer.bubbletone;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CustomToast;

final class ShowToastRunnable implements Runnable {
    final DidForwardManager manager;
    final String message;

    ShowToastRunnable(DidForwardManager didForwardManager, String message) {
        this.manager = didForwardManager;
        this.message = message;
    }

    @Override
    public final void run() {
        manager.view.refreshForwardToggle();

        if (manager.activity != null) {
            CustomToast.makeText(manager.activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
