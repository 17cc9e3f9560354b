package com.elvalio.itelmobiledialer.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * A set of permissions bound to a context. isGranted checks them all; request answers at once when
 * they are held and otherwise asks for them through PermissionDialogActivity.
 */
public class PermissionHelper {
    static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    static final String[] CONTACTS_PERMISSIONS = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    static final String[] PHONE_STATE = {"android.permission.READ_PHONE_STATE"};
    static final String[] LOCATION = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * A named permission set; callers bind it to their context with with.
     */
    public static final class Group {
        final String[] permissions;

        Group(String... permissions) {
            this.permissions = permissions;
        }

        public PermissionHelper with(Context context) {
            return new PermissionHelper(context, permissions);
        }
    }

    // Media picking and file messages need storage.
    public static final Group storage = new Group(STORAGE);
    public static final Group camera = new Group("android.permission.CAMERA");
    public static final Group microphone = new Group("android.permission.RECORD_AUDIO");
    public static final Group CONTACTS = new Group(CONTACTS_PERMISSIONS);
    // Sending a location asks location.with(context).hasLocationPermission().
    public static final Group location = new Group(LOCATION);

    final Context context;
    final String[] permissions;

    PermissionHelper(Context context, String... permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public boolean isGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean hasLocationPermission() {
        return PermissionUtil.getUngrantedLocationPermissions(context).length == 0;
    }

    /**
     * The callback runs at once when everything is held; otherwise after the user answers. Without
     * an activity the request starts from the bound context.
     */
    public void request(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
        } else {
            PermissionDialogActivity.start(activity != null ? activity : context, permissions, callback);
        }
    }

    /**
     * The contacts permissions: the contact manager, contact search and the block list run only
     * with them.
     */
    public static class PermissionChecker extends PermissionHelper {
        PermissionChecker(Context context) {
            super(context, CONTACTS_PERMISSIONS);
        }

        public static PermissionChecker check(Context context) {
            return new PermissionChecker(context);
        }

        public static PermissionChecker with(Context context) {
            return check(context);
        }

        public static PermissionChecker getInstance(Context context) {
            return check(context);
        }

        public static PermissionChecker forContext(Context context) {
            return check(context);
        }

        public boolean allGranted() {
            return isGranted();
        }

        public boolean hasAllPermissions() {
            return isGranted();
        }
    }

    /**
     * The phone state permission: reading the SIM's numbers and watching GSM calls need it.
     */
    public static class PermissionRequester extends PermissionHelper {
        PermissionRequester(Context context) {
            super(context, PHONE_STATE);
        }

        public static PermissionRequester getInstance(Context context) {
            return new PermissionRequester(context);
        }

        public static PermissionRequester with(Context context) {
            return getInstance(context);
        }
    }
}
