/*
 * Passes a storage permission result back to the activity for call recording. A grant logs an
 * event and then calls the recording-permission handler, and a denial calls the shared
 * permission-denied handler.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

final class CallFrameGUIActivityAppRTCRecordingStoragePermissionCallback implements PermissionCallback {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCRecordingStoragePermissionCallback(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        // The event is logged with an empty detail string before the handler runs.
        this.activity.logEvent("initializeMediaRecording", "");
        CallFrameGUIActivityAppRTC.onRecordingPermissionGranted(this.activity);
    }

    @Override
    public final void onDenied() {
        CallFrameGUIActivityAppRTC.onPermissionDenied(this.activity);
    }
}
