/*
 * Sends taps on the end-call button to the activity's static end-call handler, with the owning
 * activity as its argument; the tapped view is not used.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivityAppRTCEndCallClickListener implements View.OnClickListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCEndCallClickListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CallFrameGUIActivityAppRTC.onEndCallClicked(this.activity);
    }
}
