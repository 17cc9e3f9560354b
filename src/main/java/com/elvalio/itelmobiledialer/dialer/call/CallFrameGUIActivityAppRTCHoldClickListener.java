/*
 * Sends taps on the hold button to the activity's static hold handler with the owning activity;
 * the tapped view is ignored.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivityAppRTCHoldClickListener implements View.OnClickListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCHoldClickListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CallFrameGUIActivityAppRTC.onHoldClicked(this.activity);
    }
}
