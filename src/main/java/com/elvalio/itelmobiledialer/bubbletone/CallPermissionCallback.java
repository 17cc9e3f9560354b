/*
 * Places a phone call to a stored number once the phone permission is granted; DidForwardManager
 * hands it either the activation or the deactivation MMI code, and the manager's activity starts
 * the call intent.
 */
package com.elvalio.itelmobiledialer.bubbletone;

import android.content.Intent;
import android.net.Uri;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

final class CallPermissionCallback implements PermissionCallback {
    final DidForwardManager manager;
    final String number;

    CallPermissionCallback(DidForwardManager didForwardManager, String number) {
        this.manager = didForwardManager;
        this.number = number;
    }

    @Override
    public final void onGranted() {
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.fromParts("tel", number, "#"));
        manager.activity.startActivity(intent);
    }

    @Override
    public final void onDenied() {
    }
}
