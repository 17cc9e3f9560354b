/*
 * Passes the result of a camera permission request back to the activity.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

final class CallFrameGUIActivityAppRTCCameraPermissionCallback implements PermissionCallback {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCCameraPermissionCallback(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        // Grant and denial both call this same static handler, so the handler is not told which
        // outcome happened.
        CallFrameGUIActivityAppRTC.onCameraPermissionResult(this.activity);
    }

    @Override
    public final void onDenied() {
        CallFrameGUIActivityAppRTC.onCameraPermissionResult(this.activity);
    }
}
