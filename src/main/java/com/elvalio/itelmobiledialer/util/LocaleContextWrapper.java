/*
 * Wraps a context so its resources use a chosen language; wrap sets the process default locale,
 * then builds a configuration context carrying that locale.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A context whose resources speak the given language (for attachBaseContext).
 */
public final class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base, String language) {
        // A null or empty language keeps the base context's own configuration.
        if (TextUtils.isEmpty(language)) return new LocaleContextWrapper(base);
        Locale locale = new Locale(language);
        // Process-wide, so LanguageSettings falls back to this language afterwards.
        Locale.setDefault(locale);
        // Copies the configuration rather than changing the base resources' own.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return new LocaleContextWrapper(base.createConfigurationContext(config));
    }
}
