/*
 * Receives audio recording failures from WebRTC's Java audio device module and writes each one to
 * the Android error log under one shared tag. SetupPeerConnectionTask registers it on the module
 * when it builds the peer connection factory.
 */
package com.elvalio.revechatsdk.ui;

import android.util.Log;

import org.webrtc.audio.JavaAudioDeviceModule;

final class AudioRecordErrorLogger implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    final VideoCallFragment fragment;

    AudioRecordErrorLogger(VideoCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onWebRtcAudioRecordInitError(String errorMessage) {
        Log.e("PeerConnectionManager", "onWebRtcAudioRecordInitError: " + errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
        Log.e("PeerConnectionManager", "onWebRtcAudioRecordStartError: " + audioRecordStartErrorCode + ". " + errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        Log.e("PeerConnectionManager", "onWebRtcAudioRecordError: " + errorMessage);
    }
}
