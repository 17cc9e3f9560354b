package com.elvalio.itelmobiledialer.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes a call's audio: while started, the phone is in communication mode and the voice goes to
 * a wired headset when one is plugged in, else to the earpiece (the speaker on devices without
 * one). The listener hears the chosen device and the available ones at the start and on every
 * plug or unplug.
 */
public final class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioDeviceListener listener;
    private int savedMode;
    private boolean savedSpeakerphone;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDevice();
        }
    };

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioDeviceListener listener) {
        this.listener = listener;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDevice();
    }

    public void stop() {
        if (listener == null) return;
        context.unregisterReceiver(headsetReceiver);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        listener = null;
    }

    private void updateAudioDevice() {
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        boolean hasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasEarpiece) available.add(AudioDevice.EARPIECE);
        if (audioManager.isWiredHeadsetOn()) available.add(AudioDevice.WIRED_HEADSET);
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET
                : hasEarpiece ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (listener != null) listener.onAudioDeviceChanged(selected, available);
    }
}
