package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * The user's call settings.
 */
public final class CallSettings {

    /** The audio codec of group calls: "audio_codec" in DialerPref, OPUS by default. */
    public static String getCodecPreference() {
        return AppContextHolder.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("audio_codec", "OPUS");
    }
}
