/*
 * Saves the microphone's raw samples to a PCM file as the audio module delivers them. The samples
 * are taken from the callback and written later on the executor, which is also where the file is
 * opened and closed. The file is opened on the first samples, so its name reflects their format:
 * 48000 Hz mono gives "recorded_audio_16bits_48000Hz_mono.pcm". Once active is false, either after
 * a write error or after stop, later samples are dropped. stop is queued behind the pending
 * writes, so those finish before the file is closed.
 */
package com.elvalio.itelmobiledialer.apprtc;

import android.os.Environment;
import android.util.Log;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * Writes the microphone's raw samples, as the audio module hands them over, to a file on external
 * storage; the writing runs on the call's executor.
 */
public final class RecordedAudioToFile implements JavaAudioDeviceModule.SamplesReadyCallback {
    private final ExecutorService executor;
    private OutputStream output;
    private volatile boolean active = true;

    public RecordedAudioToFile(ExecutorService executor) {
        this.executor = executor;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        byte[] data = samples.getData();
        executor.execute(() -> {
            // Checked inside the task, so samples queued before stop or an error are also
            // discarded.
            if (!active) return;
            try {
                if (output == null) {
                    File file = new File(Environment.getExternalStorageDirectory(), "recorded_audio_16bits_"
                            + samples.getSampleRate() + "Hz_" + (samples.getChannelCount() == 1 ? "mono" : "stereo") + ".pcm");
                    output = new FileOutputStream(file);
                }
                output.write(data);
            } catch (IOException e) {
                Log.e("RecordedAudioToFile", "Failed to write audio to file: " + e.getMessage());
                // Recording ends after the first failed write or open; the stream is not closed
                // here.
                active = false;
            }
        });
    }

    public void stop() {
        executor.execute(() -> {
            // Cleared first, so any write task queued after this one returns without reopening the
            // file.
            active = false;
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                Log.e("RecordedAudioToFile", "Failed to close file: " + e.getMessage());
            }
            output = null;
        });
    }
}
