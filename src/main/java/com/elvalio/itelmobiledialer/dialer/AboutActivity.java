/*
 * Reads this app's version name from the package manager and shows it in the version string; the
 * back button closes the screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The app's name and version, opened from the profile.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        // Stays empty when the package lookup fails, so the label is still set, just without a
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, String.valueOf(version)));
    }
}
