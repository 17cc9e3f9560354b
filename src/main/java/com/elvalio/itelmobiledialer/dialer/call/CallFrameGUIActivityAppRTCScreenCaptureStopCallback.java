/*
 * Reports a capture error to the activity each time the MediaProjection session stops. Every stop
 * is treated as the user revoking screen-capture permission.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.media.projection.MediaProjection;

final class CallFrameGUIActivityAppRTCScreenCaptureStopCallback extends MediaProjection.Callback {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCScreenCaptureStopCallback(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onStop() {
        CallFrameGUIActivityAppRTC.reportCaptureError(this.activity, "User revoked permission to capture the screen.");
    }
}
