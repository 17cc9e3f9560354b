/*
 * Passes a microphone permission result back to the activity for call recording. A grant prepares
 * recording and then starts it, and a denial calls the shared permission-denied handler.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

final class CallFrameGUIActivityAppRTCRecordingMicrophonePermissionCallback implements PermissionCallback {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCRecordingMicrophonePermissionCallback(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        // Preparation comes first, so startRecording runs only after it.
        CallFrameGUIActivityAppRTC.prepareRecording(this.activity);
        this.activity.startRecording();
    }

    @Override
    public final void onDenied() {
        CallFrameGUIActivityAppRTC.onPermissionDenied(this.activity);
    }
}
