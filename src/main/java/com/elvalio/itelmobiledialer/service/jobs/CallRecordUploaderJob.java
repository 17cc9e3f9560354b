package com.elvalio.itelmobiledialer.service.jobs;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.elvalio.itelmobiledialer.backup.drive.DriveBackupService;

/**
 * Uploads one recorded call file into the Drive call-record folder; the file path comes from the
 * job extras.
 */
public class CallRecordUploaderJob extends JobService {

    String recordFilePath;
    DriveCallRecordHelper driveHelper;

    @Override
    public final boolean a(JobParameters params) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());

            if (account != null) {
                Drive driveService = DriveBackupService.createDriveService(this, account);
                driveHelper = new DriveCallRecordHelper(driveService);
            }

            Bundle bundle = params.getExtras();
            // Throws when the job has no extras, and the catch below then returns false.
            bundle.getClass();
            recordFilePath = bundle.getString("KEY_RECORDER_FILE_PATH");
            // Without a signed-in account nothing is uploaded, and the job has no work left.
            if(driveHelper!=null) {
                // each job uploads its own file, even when another job starts before its lookup ends
                String path = recordFilePath;
                driveHelper.getFolderIdAsync().addOnCompleteListener(task -> onUploadComplete(task, path, params));
            }
            return driveHelper != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void onUploadComplete(Task task, String path, JobParameters params) {
        // findOrCreateFolder turns every error into a null result, so getResult does not throw
        // here. A null result skips the upload. The job is finished when its upload ends.
        String folderId = (String)task.getResult();
        if(folderId!=null) {
            driveHelper.uploadCallRecord(path, folderId).addOnCompleteListener(upload -> jobFinished(params, false));
        } else {
            jobFinished(params, false);
        }
    }
}
