package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.backup.drive.BackupController;
import com.elvalio.itelmobiledialer.backup.drive.DriveBackupService;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.dialer.ussd.AdvancedUSSDMenuActivity;
import com.elvalio.itelmobiledialer.dialer.ussd.USSDCommandActivity;
import com.elvalio.itelmobiledialer.notification.NotificationAndRingtoneSettingsActivity;
import com.elvalio.itelmobiledialer.theme.Theme;
import com.elvalio.itelmobiledialer.theme.ThemeManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The app's settings, opened from the profile: notifications and ringtone, theme, the operator's
 * services, the blocked contacts, and the backup of the chats to Drive.
 */
public class SettingsActivity extends BaseActivity {
    private static final int REQUEST_CODE_SIGN_IN = 41;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        // Empty target keys are the default keys, so these are the settings of every chat and call.
        findViewById(R.id.settings_notifications).setOnClickListener(v -> NotificationAndRingtoneSettingsActivity.launch(this, "", "", false));
        findViewById(R.id.settings_theme).setOnClickListener(v -> chooseTheme());
        findViewById(R.id.settings_ussd).setOnClickListener(v -> startActivity(new Intent(this, USSDCommandActivity.class)));
        findViewById(R.id.settings_operator_menu).setOnClickListener(v -> startActivity(new Intent(this, AdvancedUSSDMenuActivity.class)));
        findViewById(R.id.settings_blocked_contacts).setOnClickListener(v -> startActivity(new Intent(this, BlockedContactActivity.class)));
        findViewById(R.id.settings_backup).setOnClickListener(v -> backUp());
    }

    /**
     * The theme is kept as APPLICATION_THEME_INDEX, the order of Theme. ThemeManager reads it once
     * a run, so the app restarts to show it everywhere.
     */
    private void chooseTheme() {
        Theme[] themes = Theme.values();
        CharSequence[] names = new CharSequence[themes.length];
        for (int i = 0; i < themes.length; i++) names[i] = themes[i].name();
        new AlertDialog.Builder(this)
                .setTitle(R.string.theme)
                .setSingleChoiceItems(names, ThemeManager.getThemeIndex(), (dialog, which) -> {
                    dialog.dismiss();
                    if (which != PreferenceStore.getInt("APPLICATION_THEME_INDEX", 0)) {
                        PreferenceStore.putInt("APPLICATION_THEME_INDEX", which);
                        ExitActivity.restartApp();
                    }
                })
                .show();
    }

    /** Backs the chats up to the signed-in Google account's Drive, asking for the account first. */
    private void backUp() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            startActivityForResult(GoogleSignIn.getClient(this, DriveBackupService.getSignInOptions()).getSignInIntent(), REQUEST_CODE_SIGN_IN);
            return;
        }
        ToastUtil.show(getString(R.string.backup_started));
        new BackupController(new DriveBackupService(DriveBackupService.createDriveService(this, account))).startBackup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(account -> backUp())
                    .addOnFailureListener(e -> ToastUtil.show(getString(R.string.backup_not_connected)));
        }
    }
}
