package com.elvalio.itelmobiledialer.permissions.groups;

import android.content.Context;

import com.elvalio.itelmobiledialer.permissions.PermissionHelper;

/**
 * Coarse and fine location, which the location updates need.
 */
public final class LocationPermissionChecker {
    public static PermissionHelper with(Context context) {
        return PermissionHelper.location.with(context);
    }
}
