/*
 * Takes a username and password, checks them on the device, and hands the login off through a
 * local broadcast; the result comes back on another local broadcast. onClick checks both fields
 * and network access, shows a progress dialog, writes the username and the typed password (as
 * TEMP_PIN) to the DialerPref preferences, and sends the login_request intent. signupReceiver is
 * registered in onCreate and removed in onDestroy. It closes that dialog; on success it promotes
 * TEMP_PIN to the password key, registers the number once per instance and opens the backup
 * screen; on failure it shows an error dialog.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.MessageDialog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

public class LoginActivity extends BaseActivity {

    EditText usernameInput, passwordInput;
    ProgressDialog dialog;
    MessageDialog networkAlert;
    /**
     * Local broadcasts are delivered on the main thread, so this receiver can touch the dialog and
     * start activities directly.
     */
    BroadcastReceiver signupReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is closed for every broadcast that reaches here, before the
            // action or status is looked at; an error while dismissing is only printed.
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the signup action is handled, which is also the only action the filter
            // registered in onCreate admits.
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.signupintent")) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    // A missing bundle, a missing status, or any status other than success or
                    // failed (case ignored) leaves the screen as it is, with the dialog already
                    // gone.
                    String response_status = bundle.getString("signup_status");

                    if ("success".equalsIgnoreCase(response_status)) {
                        // Clears the flag that onCreate sets to true each time the screen is
                        // created.
                        AppPrefs.setReadyToSendSubscribe(false);
                        // TEMP_PIN was written by onClick; it becomes the password only here, so a
                        // failed attempt leaves any earlier password untouched. commit writes
                        // synchronously, so the value is stored before the next screen starts.
                        final String tempPassword = getSharedPreferences("DialerPref", MODE_PRIVATE).getString("TEMP_PIN", "");
                        getSharedPreferences("DialerPref", MODE_PRIVATE).edit().putString("password", tempPassword).commit();
                        ToastUtil.show(AppContextHolder.context.getString(R.string.login_success));
                        // dialerInitialized starts false for each instance, so a second success
                        // broadcast arriving before finish takes effect does not register the
                        // number again.
                        if (!dialerInitialized) {
                            NumberRegistrar.register();
                            dialerInitialized = true;
                        }
                        startActivity(new Intent(LoginActivity.this, BackupInFirstRunActivity.class));
                        finish();
                    } else if ("failed".equalsIgnoreCase(response_status)) {
                        String message = getString(R.string.login_falied);
                        showErrorDialog(message);
                    }
                }
            }
        }
    };
    boolean dialerInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set on every creation of this screen; only a success broadcast sets it back to false.
        AppPrefs.setReadyToSendSubscribe(true);

        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        networkAlert = new MessageDialog(this);

        // Registered before any click can send a request, so a reply cannot arrive with no
        // listener; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    /**
     * Wired from the layout. The checks run in order and the first failure shows its message and
     * stops. Whitespace-only input counts as empty, but the values stored below are not trimmed,
     * so "  bob " is saved with its spaces.
     */
    public void onClick(View view) {
        if (usernameInput.getText() == null || usernameInput.getText().toString().trim().length() == 0) {
            String message = getString(R.string.username_cannot_be_empty);
            showErrorDialog(message);
            return;
        }

        if (passwordInput.getText() == null || passwordInput.getText().toString().trim().length() == 0) {
            String message = getString(R.string.password_cannot_be_empty);
            showErrorDialog(message);
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
            networkAlert.show(getString(R.string.network_dialog_content));
            return;
        }

        // Cancelable, so back can close it; the receiver then finds it not showing and skips the
        // dismiss.
        dialog = new ProgressDialog(this, R.style.ProgressDialog);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();

        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The password is kept as a temporary PIN until the login succeeds
        getSharedPreferences("DialerPref", MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("TEMP_PIN", password)
                .commit();
        // The request carries only an empty login_request extra; the credentials reach the handler
        // only through the preferences committed just before.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("login_request", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(signupReceiver);
    }

    /**
     * Shows a modal error with one OK button that just closes it; the caller returns after this,
     * so the user stays on the form.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
