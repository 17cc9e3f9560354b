package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import java.util.Locale;

/**
 * The language the app shows: "language" in DialerPref, else the device's.
 */
public final class LanguageSettings {

    public static String getLanguage() {
        String device = Locale.getDefault().getLanguage();
        Context context = AppContextHolder.context;
        return context == null ? device : context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("language", device);
    }
}
