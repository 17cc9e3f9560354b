package com.elvalio.itelmobiledialer.media;

import android.media.audiofx.AcousticEchoCanceler;

/**
 * The echo canceller on the call's microphone. A change of audio route (speaker, earpiece, headset)
 * changes the echo path, so the canceller is made again for the new route.
 */
public final class WebRTCEchoCanceller {
    public static volatile boolean audioRouteChanged;
    public static volatile boolean enabled = true;
    private AcousticEchoCanceler canceller;

    /** Attaches to the recorder's audio session where the device has a canceller. */
    final void attach(int audioSessionId) {
        release();
        audioRouteChanged = false;
        if (enabled && AcousticEchoCanceler.isAvailable()) {
            canceller = AcousticEchoCanceler.create(audioSessionId);
            if (canceller != null) canceller.setEnabled(true);
        }
    }

    final void release() {
        if (canceller != null) {
            canceller.release();
            canceller = null;
        }
    }
}
