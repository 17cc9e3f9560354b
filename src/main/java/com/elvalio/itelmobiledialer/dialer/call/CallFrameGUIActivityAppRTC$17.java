package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

/**
 * Click handler that hands the click to onHoldClicked on the owning activity.
 */
final class CallFrameGUIActivityAppRTC$17 implements View.OnClickListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTC$17(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CallFrameGUIActivityAppRTC.onHoldClicked(this.activity);
    }
}
