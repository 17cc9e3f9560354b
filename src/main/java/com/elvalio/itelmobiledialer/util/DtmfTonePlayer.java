package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The dial pad's key tones: keys 0-9, 10 for "*" and 11 for "#" (ToneGenerator's DTMF tones).
 */
public final class DtmfTonePlayer {
    private static final int DURATION_MS = 150;
    private ToneGenerator generator;

    public void play(int key) {
        try {
            if (generator == null) generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            generator.startTone(key, DURATION_MS);
        } catch (RuntimeException e) {
            // no tone where the audio system refuses a generator; the key still works
            generator = null;
        }
    }

    public void playTone(int key) {
        play(key);
    }
}
