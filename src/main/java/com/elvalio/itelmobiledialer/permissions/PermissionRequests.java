package com.elvalio.itelmobiledialer.permissions;

/**
 * What a conference call asks for: phone state first, then the microphone.
 */
public final class PermissionRequests {
    public static final PermissionHelper.Group BasicPermissions = new PermissionHelper.Group(PermissionHelper.PHONE_STATE);
    public static final PermissionHelper.Group MediaPermissions = PermissionHelper.microphone;
}
