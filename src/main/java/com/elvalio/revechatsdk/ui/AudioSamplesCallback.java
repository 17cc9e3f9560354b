/*
 * Receives each buffer of recorded microphone samples from the WebRTC audio device module and does
 * nothing with it.
 */
package com.elvalio.revechatsdk.ui;

import org.webrtc.audio.JavaAudioDeviceModule;

final class AudioSamplesCallback implements JavaAudioDeviceModule.SamplesReadyCallback {
    final VideoCallFragment fragment;

    AudioSamplesCallback(VideoCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
    }
}
