package com.elvalio.itelmobiledialer.permissions;

import android.content.Context;

/**
 * The contacts permission check of PermissionHelper, for callers that import it on its own.
 */
public final class PermissionChecker {
    public static PermissionHelper with(Context context) {
        return PermissionHelper.PermissionChecker.with(context);
    }
}
