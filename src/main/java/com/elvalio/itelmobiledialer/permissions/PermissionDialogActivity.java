package com.elvalio.itelmobiledialer.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.elvalio.itelmobiledialer.util.AppContextHolder;

/**
 * A window without a view that asks for a set of permissions and hands the answer to the waiting
 * callback, so callers need no onRequestPermissionsResult of their own.
 */
public class PermissionDialogActivity extends Activity {

    public enum PermissionType {
        Storage(PermissionHelper.STORAGE),
        Phone("android.permission.CALL_PHONE");

        final String[] permissions;

        PermissionType(String... permissions) {
            this.permissions = permissions;
        }
    }

    // Callbacks waiting for an answer, by request code.
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int lastRequestCode = 0;

    public static void requestPermission(PermissionType type, PermissionCallback callback) {
        new PermissionHelper(AppContextHolder.context, type.permissions).request(null, callback);
    }

    public static void request(PermissionType type, PermissionCallback callback) {
        requestPermission(type, callback);
    }

    static void start(Context context, String[] permissions, PermissionCallback callback) {
        int requestCode;
        synchronized (pending) {
            requestCode = ++lastRequestCode;
            pending.put(requestCode, callback);
        }
        Intent intent = new Intent(context, PermissionDialogActivity.class)
                .putExtra("permissions", permissions)
                .putExtra("request_code", requestCode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated window already has its request on screen.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("permissions"),
                    getIntent().getIntExtra("request_code", 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback;
        synchronized (pending) {
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        finish();
        if (callback == null) {
            return;
        }
        // An interrupted request delivers no results and counts as denied.
        if (PermissionUtil.areAllGranted(grantResults)) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
