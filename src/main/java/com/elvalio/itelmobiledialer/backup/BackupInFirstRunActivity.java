/*
 * Registers with the event dispatcher first. It then builds the backup controller from the last
 * signed-in Google account, or from the sign-in screen's result, and asks for the backup status.
 * Status events arrive on the main thread and drive the status text, progress bar and restore
 * button. The restore button appears only after a check finds a remote file, so the controller
 * exists whenever the button is pressed. The next button leaves the screen and finishes it.
 */
package com.elvalio.itelmobiledialer.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.backup.drive.BackupController;
import com.elvalio.itelmobiledialer.backup.drive.DriveBackupService;
import com.elvalio.itelmobiledialer.backup.eventlistener.BackupStatusData;
import com.elvalio.itelmobiledialer.backup.eventlistener.DialerEvent;
import com.elvalio.itelmobiledialer.backup.eventlistener.DialerEventListener;
import com.elvalio.itelmobiledialer.backup.eventlistener.EventBase;
import com.elvalio.itelmobiledialer.backup.eventlistener.EventDispatcher;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.text.DateFormat;
import java.util.Date;

/**
 * First screen after sign-up or log-in: signs in to Google, looks for the user's chat backup on
 * Drive and offers to restore it, then moves on to the waiting screen.
 */
public class BackupInFirstRunActivity extends AppCompatActivity implements DialerEventListener {

    /**
     * Only identifies the sign-in result in onActivityResult; other request codes are ignored
     * there.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Null until connect runs; only restore uses it afterwards.
     */
    private BackupController controller;
    private TextView status;
    private View restore;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_in_first_run);
        status = findViewById(R.id.backup_status);
        restore = findViewById(R.id.restore_backup);
        progress = findViewById(R.id.backup_progress);
        restore.setOnClickListener(v -> restore());
        findViewById(R.id.backup_next).setOnClickListener(v -> next());
        // Registering before connect means the status event from checkBackupStatus is not missed.
        EventDispatcher.getInstance().addListener(this);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            connect(account);
        } else {
            startActivityForResult(GoogleSignIn.getClient(this, DriveBackupService.getSignInOptions()).getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_SIGN_IN) return;
        // Without an account the user can still go on, with no backup.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> connect(account))
                .addOnFailureListener(e -> showStatus(getString(R.string.backup_not_connected)));
    }

    /**
     * Each call builds a new controller over a Drive service for the given account.
     */
    private void connect(GoogleSignInAccount account) {
        controller = new BackupController(new DriveBackupService(DriveBackupService.createDriveService(this, account)));
        status.setText(R.string.backup_checking);
        controller.checkBackupStatus();
    }

    private void restore() {
        // Hiding the button stops a second tap from starting another restore while one runs.
        restore.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        status.setText(R.string.backup_restoring);
        controller.startRestore();
    }

    /**
     * A check reports the remote file or none; a restore reports success, or its failure with the
     * file still there to try again.
     */
    @Override
    public void onEvent(DialerEvent eventType, EventBase data) {
        // Other event types are ignored here.
        if (eventType != DialerEvent.BackUpOperationStatus) return;
        BackupStatusData backup = (BackupStatusData) data;
        if (backup.success) {
            showStatus(getString(R.string.backup_restored));
        } else if (!backup.finished || !backup.connected) {
            showStatus(getString(R.string.backup_not_connected));
        } else if (backup.remoteFile == null) {
            showStatus(getString(R.string.backup_not_found));
        } else {
            // Shows the remote file's size in readable units and its modification time, taken as
            // milliseconds, in the device's date-time format.
            showStatus(getString(R.string.backup_found, Formatter.formatFileSize(this, backup.remoteFile.size),
                    DateFormat.getDateTimeInstance().format(new Date(backup.remoteFile.modifiedTime))));
            restore.setVisibility(View.VISIBLE);
        }
    }

    private void showStatus(String text) {
        // Every result ends the progress display, whatever text follows.
        progress.setVisibility(View.GONE);
        status.setText(text);
    }

    private void next() {
        // The waiting screen registers the number and asks for permissions before the main screen.
        startActivity(new Intent().setClassName(this, "com.elvalio.itelmobiledialer.dialer.starter.TimeWasteActivity"));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dispatcher is a process-wide singleton, so without this it would keep calling this
        // finished activity.
        EventDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }
}
