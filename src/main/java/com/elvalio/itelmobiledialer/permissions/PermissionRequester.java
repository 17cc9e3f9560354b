package com.elvalio.itelmobiledialer.permissions;

import android.content.Context;

/**
 * The phone state permission check of PermissionHelper, for callers that import it on its own.
 */
public final class PermissionRequester {
    public static PermissionHelper with(Context context) {
        return PermissionHelper.PermissionRequester.with(context);
    }
}
