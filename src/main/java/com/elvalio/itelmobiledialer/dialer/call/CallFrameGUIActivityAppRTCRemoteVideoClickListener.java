/*
 * Forwards each click on the view this listener is attached to into the owning activity's
 * presenter through handleClick, reading the presenter field at click time rather than at
 * construction.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivityAppRTCRemoteVideoClickListener implements View.OnClickListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCRemoteVideoClickListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // A click that arrives while presenter is null is dropped.
        if (this.activity.presenter != null) {
            this.activity.presenter.handleClick();
        }
    }
}
