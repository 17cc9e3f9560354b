/*
 * Receives audio playback failures from WebRTC's Java audio device module and writes each one to
 * the Android error log. It uses the same tag as the recording logger and is registered next to it
 * when the peer connection factory is built.
 */
package com.elvalio.revechatsdk.ui;

import android.util.Log;

import org.webrtc.audio.JavaAudioDeviceModule;

final class AudioTrackErrorLogger implements JavaAudioDeviceModule.AudioTrackErrorCallback {
    final VideoCallFragment fragment;

    AudioTrackErrorLogger(VideoCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
        Log.e("PeerConnectionManager", "onWebRtcAudioTrackInitError: " + errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String errorMessage) {
        Log.e("PeerConnectionManager", "onWebRtcAudioTrackStartError: " + audioTrackStartErrorCode + ". " + errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
        Log.e("PeerConnectionManager", "onWebRtcAudioTrackError: " + errorMessage);
    }
}
