package com.elvalio.itelmobiledialer.util;

import com.countrycom.bubbletone.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The countries the sign-up screen offers, sorted by name: at one index stand a country's name,
 * calling code (without "+"), flag and ISO code.
 */
public final class CountryCodes {
    public static final String[] names;
    public static final String[] codes;
    public static final int[] flags;
    private static final String[] isos;

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        ArrayList<String> regions = new ArrayList<>(util.getSupportedRegions());
        Collections.sort(regions, (a, b) -> name(a).compareToIgnoreCase(name(b)));
        int n = regions.size();
        names = new String[n];
        codes = new String[n];
        flags = new int[n];
        isos = new String[n];
        for (int i = 0; i < n; i++) {
            isos[i] = regions.get(i);
            names[i] = name(isos[i]);
            codes[i] = String.valueOf(util.getCountryCodeForRegion(isos[i]));
            flags[i] = R.drawable.country_flag;
        }
    }

    private static String name(String iso) {
        return new Locale("", iso).getDisplayCountry();
    }

    /** The index of the country with this ISO code (any case), or -1. */
    public static int indexOfIso(String iso) {
        for (int i = 0; iso != null && i < isos.length; i++) {
            if (isos[i].equalsIgnoreCase(iso)) return i;
        }
        return -1;
    }

    /** The index of the first country with this calling code ("+7" or "7"), or -1. */
    public static int indexOfCode(String code) {
        String plain = code == null ? "" : code.replace("+", "").trim();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(plain)) return i;
        }
        return -1;
    }
}
