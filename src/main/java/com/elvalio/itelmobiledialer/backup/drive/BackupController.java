/*
 * Backs up the local chat database to Google Drive and restores it through DriveBackupService.
 * Each outcome is reported as a BackUpOperationStatus event on EventDispatcher and as a long
 * toast. A backup resolves the backup file id, uploads the database to it, and then records the
 * date and local size in AppPrefs. A restore reads the file's metadata, overwrites the database if
 * a backup exists, and then stores the remote date and size. The service runs its Tasks on its own
 * single-thread executor, and the listeners added here without an executor run on the main thread.
 */
package com.elvalio.itelmobiledialer.backup.drive;

import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.elvalio.itelmobiledialer.backup.eventlistener.BackupStatusData;
import com.elvalio.itelmobiledialer.backup.eventlistener.DialerEvent;
import com.elvalio.itelmobiledialer.backup.eventlistener.EventDispatcher;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.util.MainThreadPoster;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

public final class BackupController {

    /**
     * Shared by every operation here, so backup, restore and status checks queue on the service's
     * one executor thread.
     */
    private DriveBackupService service;

    public BackupController(DriveBackupService service) {
        this.service = service;
    }

    /**
     * The Task's result is ignored here because the service dispatches the status event itself.
     */
    public final void checkBackupStatus() {
        service.checkBackup();
    }

    public final void startBackup() {
        // The complete listener fires on success and on failure, while the failure listener fires
        // only on failure. A failed task therefore reaches both of them: onFileIdResult returns
        // early and logAndFail reports.
        service.getBackupFileId().addOnCompleteListener(task -> onFileIdResult(task))
                .addOnFailureListener(e -> logAndFail(e));
    }

    private void onFileIdResult(Task task) {
        // Reporting a failed task is left to the failure listener added in startBackup.
        if (!task.isSuccessful()) {
            return;
        }
        String result = (String) task.getResult();
        // The same DatabaseFile is handed to onUploadSuccess, so the recorded size is that of the
        // path just uploaded.
        DatabaseFile dbFile = new DatabaseFile();
        service.uploadBackup(result, dbFile).addOnFailureListener(e -> handleFailure(e))
                .addOnSuccessListener(v -> onUploadSuccess(dbFile, v));
    }

    /**
     * Looks up the backup file, then writes it over the local database. Without a backup the
     * status carries no remote file, as checkBackupStatus reports it.
     */
    public final void startRestore() {
        // A failure before the lookup completes is reported with no remote file attached.
        service.getBackupFileInfo().addOnSuccessListener(info -> onFileInfoResult(info))
                .addOnFailureListener(e -> notifyRestoreFailed(null));
    }

    private void onFileInfoResult(RemoteFileInfo info) {
        // No backup: the event is finished and connected, but success stays false and no remote
        // file is attached.
        if (!info.exists) {
            EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, BackupStatusData.newBuilder()
                    .setConnected(true)
                    .setFinished(true).build());
            return;
        }
        // On a download failure, info is passed on so listeners still see the existing remote
        // file.
        service.downloadBackup(info.fileId, new DatabaseFile()).addOnFailureListener(e -> notifyRestoreFailed(info))
                .addOnSuccessListener(result -> onRestoreSuccess(info));
    }

    /**
     * Keeps the restored backup's date and size, which tell start-up to mark the messages whose
     * files are gone, has the dialer service fetch the groups again, and tells of the contacts
     * the restored database brings: the name caches load from them.
     */
    private void onRestoreSuccess(RemoteFileInfo info) {
        AppPrefs.setLastBackupDate(info.modifiedTime);
        AppPrefs.setLastBackupSize(info.size);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("force_update_groups_after_backup_restore", "");
        LocalBroadcastManager.getInstance(AppContextHolder.context).sendBroadcast(intent);
        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
        // The success event carries info, so listeners can show the restored backup's date and
        // size.
        EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, BackupStatusData.newBuilder()
                .setSuccess(true)
                .setConnected(true)
                .setFinished(true)
                .setRemoteFile(info).build());
        postToast("Google drive chat backup restored");
    }

    /**
     * info may be null when the file lookup itself failed.
     */
    private static void notifyRestoreFailed(RemoteFileInfo info) {
        EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, BackupStatusData.newBuilder()
                .setFinished(true)
                .setConnected(true)
                .setRemoteFile(info).build());
        postToast("Google drive chat restore failed");
    }

    private void logAndFail(Exception e) {
        notifyBackupFailed();
        e.printStackTrace();
    }

    private void handleFailure(Exception e) {
        notifyBackupFailed();
    }

    /**
     * The date stored is the device clock at completion, not Drive's modified time as on restore.
     * The size is the local file's length read after the upload.
     */
    private void onUploadSuccess(DatabaseFile dbFile, Void v) {
        EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, BackupStatusData.newBuilder()
                .setSuccess(true)
                .setConnected(true)
                .setFinished(true).build());
        postToast("Google drive chat backup successful");
        AppPrefs.setLastBackupDate(System.currentTimeMillis());
        AppPrefs.setLastBackupSize(dbFile.file.length());
    }


    private static void notifyBackupFailed() {
        EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, BackupStatusData.newBuilder()
                .setSuccess(false)
                .setFinished(true)
                .setConnected(true).build());
        postToast("Google drive chat backup failed");
    }

    /**
     * Callers may run on any thread, so the toast is posted to the main-thread handler.
     */
    private static void postToast(String message) {
        MainThreadPoster.getInstance().handler.post(() -> showToast(message));
    }

    private static void showToast(String msg)
    {
        // The application context is used, so the toast holds no activity.
        Toast.makeText(AppContextHolder.getInstance().context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

}
