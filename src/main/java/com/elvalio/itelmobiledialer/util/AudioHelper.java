package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * The incoming call's ringing (ringtone and vibration) and the speaker, for DialerService.
 */
public final class AudioHelper {
    private static final long RING_CHECK_MS = 1000;
    private static AudioHelper instance;
    public static boolean isRinging;

    public final AudioManager audioManager;
    public final Vibrator vibrator;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Ringtone ringtone;

    /** Plays the ringtone again whenever it ends, while the call rings (a ringtone loops itself only from API 28). */
    public final Runnable ringRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRinging || ringtone == null) return;
            if (!ringtone.isPlaying()) ringtone.play();
            handler.postDelayed(this, RING_CHECK_MS);
        }
    };

    private AudioHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized AudioHelper getInstance() {
        if (instance == null) instance = new AudioHelper(AppContextHolder.context);
        return instance;
    }

    public static String getDefaultRingtone() {
        return Settings.System.DEFAULT_RINGTONE_URI.toString();
    }

    /** The pattern of a vibration code of the notification settings: 1 default, 2 short, 3 long. */
    public static long[] getVibrationPattern(int mode) {
        switch (mode) {
            case 2: return new long[]{0, 300, 700};
            case 3: return new long[]{0, 2000, 1000};
            default: return new long[]{0, 1000, 1000};
        }
    }

    /** Stops the ringing and gives the audio back to normal use. */
    public void reset() {
        isRinging = false;
        handler.removeCallbacks(ringRunnable);
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        vibrator.cancel();
        if (audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setSpeakerMode(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }
}
