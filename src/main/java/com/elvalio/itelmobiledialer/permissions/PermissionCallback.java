package com.elvalio.itelmobiledialer.permissions;

/**
 * The answer to a permission request: onGranted when every asked permission is held, onDenied
 * otherwise.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
