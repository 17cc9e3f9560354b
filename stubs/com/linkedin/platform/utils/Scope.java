package com.linkedin.platform.utils;

import android.text.TextUtils;

/**
 * Stand-in for the LinkedIn SDK (not served): the permissions asked for, as LinkedIn's
 * authorization screen reads them.
 */
public class Scope {
    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String W_SHARE = "w_share";

    private final String[] permissions;

    private Scope(String[] permissions) {
        this.permissions = permissions;
    }

    public static Scope build(String... permissions) {
        return new Scope(permissions);
    }

    public String createScope() {
        return TextUtils.join(" ", permissions);
    }
}
