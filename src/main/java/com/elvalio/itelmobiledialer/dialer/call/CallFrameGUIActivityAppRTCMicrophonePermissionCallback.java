/*
 * Passes a microphone permission result back to the activity. A grant calls the audio-permission
 * handler, and a denial calls the shared permission-denied handler that the recording callbacks
 * also use.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

final class CallFrameGUIActivityAppRTCMicrophonePermissionCallback implements PermissionCallback {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCMicrophonePermissionCallback(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        CallFrameGUIActivityAppRTC.onAudioPermissionGranted(this.activity);
    }

    @Override
    public final void onDenied() {
        CallFrameGUIActivityAppRTC.onPermissionDenied(this.activity);
    }
}
