/*
 * Wraps Drive API calls for one backup file in the app's appDataFolder space, named from the
 * stored username plus "__mobiledialer.db". Every instance operation returns a Task run on a
 * single-thread executor, so calls queue in order and never overlap. checkBackup reports through
 * EventDispatcher as well as its Task. The other operations return data or fail their Task and
 * leave reporting to the caller. The static helpers build the sign-in options and the Drive client
 * for a signed-in account.
 */
package com.elvalio.itelmobiledialer.backup.drive;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.backup.eventlistener.BackupStatusData;
import com.elvalio.itelmobiledialer.backup.eventlistener.DialerEvent;
import com.elvalio.itelmobiledialer.backup.eventlistener.EventDispatcher;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import standin.GoogleSignInStandIn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class DriveBackupService
{

    @NonNull
    private final Executor executor = Executors.newSingleThreadExecutor();
    @NonNull
    private final Drive drive;
    private String backupFileName;

    /**
     * The username is read once, so later changes to it do not rename the file. For example,
     * username "u1" gives "u1__mobiledialer.db", and a missing name gives "__mobiledialer.db".
     */
    public DriveBackupService(@NonNull Drive drive)
    {
        this.drive = drive;
        SharedPreferences prefs = AppContextHolder.getInstance().context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        backupFileName = username + "__" + "mobiledialer.db";
    }

    /**
     * A new set is built on each call, holding the same three scopes getSignInOptions requests, so
     * the credential asks only for scopes the sign-in covers.
     */
    private static Set<String> getDriveScopes()
    {
        final Set<String> driveScopes = new HashSet<>();
        driveScopes.add(DriveScopes.DRIVE);
        driveScopes.add(DriveScopes.DRIVE_FILE);
        driveScopes.add(DriveScopes.DRIVE_APPDATA);
        return driveScopes;
    }

    public static GoogleSignInOptions getSignInOptions()
    {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE)
                        , new Scope(DriveScopes.DRIVE_FILE)
                        , new Scope(DriveScopes.DRIVE_APPDATA))
                .build();
    }

    public static Drive createDriveService(Context context, GoogleSignInAccount account)
    {
        // Tokens come from Play services; where the device has none, from the sign-in stand-in.
        GoogleAccountCredential credential = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                ? GoogleAccountCredential.usingOAuth2(context, getDriveScopes())
                : GoogleSignInStandIn.credential(context, getDriveScopes());
        // Binds the credential to the signed-in account, so tokens are fetched for that user.
        credential.setSelectedAccount(account.getAccount());
        // The Drive server's address is a setting; Google's by default.
        String rootUrl = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("drive_root_url", Drive.DEFAULT_ROOT_URL);
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(rootUrl).setApplicationName(context.getString(R.string.app_name)).build();
    }

    /**
     * The Task's Boolean is false after a successful listing and true after an auth or I/O error.
     */
    final Task<Boolean> checkBackup()
    {
        return Tasks.call(executor, () -> queryBackupStatus());
    }

    /**
     * Each outcome dispatches one event. A listing yields connected and finished, with the
     * matching file or null. An auth error that the user can resolve yields finished but not
     * connected and logs "auth_error". Any other IOException yields an event with every flag
     * false. Other exceptions fail the Task with no event.
     */
    private Boolean queryBackupStatus() throws Exception
    {
        BackupStatusData data;
        try
        {
            RemoteFileInfo remoteFileInfo = null;
            // Fields "*" asks Drive for every file field. The default listing omits modifiedTime
            // and size, which are read below.
            FileList result = drive.files().list().setSpaces("appDataFolder").setFields("*").execute();
            // The loop does not stop at a match, so with several files of the same name the last
            // one listed wins.
            for (File file : result.getFiles())
            {
                if (file.getName().equals(backupFileName))
                {
                    remoteFileInfo = new RemoteFileInfo(true);
                    remoteFileInfo.fileId = file.getId();
                    // DateTime.getValue gives milliseconds since the epoch, the unit stored by
                    // AppPrefs.setLastBackupDate elsewhere here.
                    remoteFileInfo.modifiedTime = file.getModifiedTime().getValue();
                    remoteFileInfo.size = file.getSize();
                }
            }
            data = BackupStatusData.newBuilder()
                    .setRemoteFile(remoteFileInfo)
                    .setConnected(true)
                    .setFinished(true)
                    .build();
            EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, data);
            return false;
        } catch (UserRecoverableAuthIOException e)
        {
            data = BackupStatusData.newBuilder()
                    .setFinished(true)
                    .setConnected(false)
                    .build();
            EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, data);
            AppPrefs.setGoogleDriveBackupLog("auth_error");
            return true;
        } catch (IOException e)
        {
            data = BackupStatusData.newBuilder()
                    .setFinished(false)
                    .build();
            EventDispatcher.getInstance().dispatch(DialerEvent.BackUpOperationStatus, data);
            AppPrefs.setGoogleDriveBackupLog("newtork_error");
            return true;
        }
    }


    public final Task<String> getBackupFileId()
    {
        return Tasks.call(executor, () -> findOrCreateBackupFileId());
    }

    /**
     * Returns the id of the first file whose name matches. If none matches, it creates an empty
     * file with that name and returns the new id. Any exception gives null, so the Task still
     * succeeds.
     */
    private String findOrCreateBackupFileId() throws Exception
    {
        String fileId = null;
        try
        {
            // The default list fields include id and name, which is all this lookup reads.
            FileList result = drive.files().list()
                    .setSpaces("appDataFolder")
                    .execute();
            for (File file : result.getFiles())
            {
                if (file.getName().equals(backupFileName))
                {
                    return file.getId();
                }
            }
            // "appDataFolder" as the parent places the new file in the app's hidden data space,
            // the same space the listings search.
            File metadata = new File()
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setName(backupFileName);
            File googleFile = drive.files().create(metadata).execute();
            if (googleFile == null)
            {
                throw new IOException("Null result when requesting file creation.");
            }
            fileId = googleFile.getId();
        } catch (Exception e)
        {
            // any failure while looking up or creating the file yields a null id
            return null;
        }
        return fileId;
    }

    public final Task<RemoteFileInfo> getBackupFileInfo()
    {
        return Tasks.call(executor, () -> queryBackupFileInfo());
    }

    /**
     * Unlike the other lookups, errors propagate here and fail the Task, which sends the
     * controller to notifyRestoreFailed.
     */
    private RemoteFileInfo queryBackupFileInfo() throws Exception
    {
        FileList result = drive.files().list().setSpaces("appDataFolder").setFields("*").execute();
        for (File file : result.getFiles())
        {
            if (file.getName().equals(backupFileName))
            {
                RemoteFileInfo remoteFileInfo = new RemoteFileInfo(true);
                remoteFileInfo.fileId = file.getId();
                remoteFileInfo.modifiedTime = file.getModifiedTime().getValue();
                remoteFileInfo.size = file.getSize();
                return remoteFileInfo;
            }
        }
        // Not found: exists is false, fileId is null, and size and time stay 0.
        return new RemoteFileInfo(false);
    }

    public final Task<Pair<String, String>> downloadBackup(String fileId, DatabaseFile dbFile)
    {
        return Tasks.call(executor, () -> downloadFile(fileId, dbFile));
    }

    /**
     * The first call only reads the display name. The second downloads the content to a temporary
     * file, which is then copied over the local database file.
     */
    private Pair<String, String> downloadFile(String fileId, DatabaseFile dbFile) throws Exception
    {
        File file = drive.files().get(fileId).execute();
        String displayName = file.getName();
        // The download goes to a sibling file, e.g. ".../mobiledialer.db.download", so a broken
        // transfer never touches the database.
        java.io.File tempFile = new java.io.File(dbFile.file.getPath() + ".download");
        try (java.io.OutputStream outputStream = new FileOutputStream(tempFile))
        {
            drive.files().get(fileId)
                    .executeMediaAndDownloadTo(outputStream);
        } catch (Exception e)
        {
            // The partial file is deleted and the error rethrown, so the Task fails and the
            // database keeps its old content.
            tempFile.delete();
            throw e;
        }
        // Copied over the file in place, so the open database reads the restored content.
        try (java.io.OutputStream outputStream = new FileOutputStream(dbFile.file))
        {
            IOUtils.copy(new java.io.FileInputStream(tempFile), outputStream);
        } finally
        {
            // The temporary file is deleted whether or not the copy succeeds.
            tempFile.delete();
        }

        // The second element is always the constant "good".
        return Pair.create(displayName, "good");
    }


    final Task<Void> uploadBackup(String backupFileId, DatabaseFile dbFile)
    {
        return Tasks.call(executor, () -> uploadFile(dbFile, backupFileId));
    }

    /**
     * Updates the existing file by id, replacing its content with the local database and setting
     * its name to backupFileName again. FileContent is given no media type.
     */
    private Void uploadFile(DatabaseFile dbFile, String backupFileId) throws Exception
    {
        File metadata = new File()
                .setName(backupFileName);
        FileContent mediacontent = new FileContent(null, dbFile.file);

        drive.files().update(backupFileId, metadata, mediacontent).execute();
        return null;
    }

}
