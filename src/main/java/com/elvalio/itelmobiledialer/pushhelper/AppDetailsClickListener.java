/*
 * Opens the system app-details settings screen for this app's own package whenever the dialog
 * button it is attached to is pressed, whichever button that is.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class AppDetailsClickListener implements DialogInterface.OnClickListener {

    final PushPermissionHelper helper;
    final Context context;

    public AppDetailsClickListener(PushPermissionHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme, with the package name as the scheme-specific part, is the data
        // form the app-details settings action expects.
        Uri uri = Uri.fromParts("package", this.context.getPackageName(), null);
        intent.setData(uri);
        this.context.startActivity(intent);
    }
}
