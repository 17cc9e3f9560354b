/*
 * Plays alert feedback through one lazily created shared instance. getInstance builds it under
 * double-checked locking on the volatile field, and the constructor keeps the system vibrator.
 * vibrate plays a pattern once. playRingtone is static, so it needs no instance; it plays a sound
 * URI using the application context from AppContextHolder.
 */
package com.elvalio.itelmobiledialer.notification;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.util.AppContextHolder;

public class AlertPlayer {

    private volatile static AlertPlayer instance;
    private Vibrator vibrator;

    private AlertPlayer(Context context) {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Only the first caller's context is used to fetch the vibrator; the context passed on later
     * calls is ignored.
     */
    public static AlertPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (AlertPlayer.class) {
                if (instance == null) {
                    instance = new AlertPlayer(context);
                }
            }
        }

        return instance;
    }

    /**
     * A repeat index of -1 plays the pattern once without looping; a null pattern does nothing.
     */
    public final void vibrate(long[] vibrationPattern) {
        if (vibrationPattern != null) {
            vibrator.vibrate(vibrationPattern, -1);
        }
    }

    /**
     * A null URI, or one RingtoneManager cannot resolve to a Ringtone, is skipped silently.
     */
    public static void playRingtone(Uri ringtoneUri) {
        if (ringtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(AppContextHolder.getInstance().context, ringtoneUri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
