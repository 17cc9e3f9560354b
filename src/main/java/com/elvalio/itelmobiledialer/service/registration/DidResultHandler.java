/*
 * Handles the outcome of number registration. A found number is stored in shared preferences,
 * announced by a local broadcast and followed by a request for menu settings from the operator
 * server. A missing number stores an empty string and sends a different local broadcast. Both
 * paths write the DID_NUMBER key of the preferences file opened in the constructor.
 */
package com.elvalio.itelmobiledialer.service.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class DidResultHandler implements NumberRegistrar.RegistrationCallback {
    private Context context;
    private SharedPreferences prefs;

    DidResultHandler(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
    }

    @Override
    public final void onFound(String didNumber) {
        // numbers reported with the "007" prefix are stored without it
        if (didNumber.startsWith("007")) {
            // For example 0071234567 becomes 1234567. Numbers without the prefix are stored
            // unchanged.
            didNumber = didNumber.substring(3);
        }

        // commit writes synchronously, so the number is stored before the broadcast goes out.
        this.prefs.edit().putString("DID_NUMBER", didNumber).commit();
        Intent intent = new Intent("DID_FOUND_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        MenuSettingsLoader loader = new MenuSettingsLoader();
        Context loaderContext = this.context;
        SharedPreferences loaderPrefs = this.prefs;
        // The operator's service address is a setting (DialerPref operator_server).
        String menuUrl = loaderPrefs.getString("operator_server", "https://203.0.113.10:943") + "/MenuService.aspx?Method=GET_MENU&login=YOUR_LOGIN&password=YOUR_PASSWORD&def=" + Uri.encode(loaderContext.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", ""));
        // Inner task class, so it is created through a MenuSettingsLoader instance. The URL is its
        // only parameter.
        loader.new MenuRequestTask(loaderContext, loaderPrefs).execute(new String[]{menuUrl});
    }

    @Override
    public final void onNotFound() {
        // apply updates the in-memory value at once and writes to disk in the background.
        this.prefs.edit().putString("DID_NUMBER", "").apply();
        Intent intent = new Intent("DID_NOT_FOUND_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
