/*
 * Uploads a call recording to Google Drive from a started service. onCreate builds a Drive-backed
 * helper only when a Google account is already signed in. Each start command reads the recording
 * path from the intent and asks the helper for the target folder id asynchronously. When that
 * lookup succeeds, the file is uploaded into that folder.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.elvalio.itelmobiledialer.backup.drive.DriveBackupService;
import com.elvalio.itelmobiledialer.service.jobs.DriveCallRecordHelper;

public class CallRecordUploadService extends Service {

    String recordFilePath;
    /**
     * Stays null when no account is signed in or Drive setup throws; start commands then upload
     * nothing.
     */
    DriveCallRecordHelper uploader;

    public CallRecordUploadService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This field is read again when the folder lookup completes, so each command restores its
        // own path before its upload runs.
        final String commandFilePath = intent.getStringExtra("KEY_RECORDER_FILE_PATH");
        recordFilePath = commandFilePath;

        try {
            if (uploader != null) {
                uploader.getFolderIdAsync().addOnCompleteListener(task -> {
                        recordFilePath = commandFilePath;
                        handleUploadResult(task);
                });
            }
        } catch (Exception ignored) {
        }

        // With START_NOT_STICKY, the system does not recreate the service to redeliver this intent
        // if the process is killed.
        return START_NOT_STICKY;
    }

    private void handleUploadResult(Task task) {
        // A failed folder lookup drops this recording without retrying or logging.
        if (!task.isSuccessful()) {
            return;
        }
        String folderId = (String) task.getResult();

        uploader.uploadCallRecord(recordFilePath, folderId);
    }

    @Override
    public void onCreate() {
        try {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            if (signInAccount != null) {
                Drive drive = DriveBackupService.createDriveService(this, signInAccount);
                uploader = new DriveCallRecordHelper(drive);
            }

        } catch (Exception ignored) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
