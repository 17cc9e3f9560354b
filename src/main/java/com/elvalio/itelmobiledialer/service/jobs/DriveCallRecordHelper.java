/*
 * Uploads call recording files to Google Drive into one folder that is found by name. The folder
 * lookup and each upload run as Tasks on a single-thread executor, so they never overlap and run
 * in the order they were submitted. Callers first get the folder id and then pass it to
 * uploadCallRecord.
 */
package com.elvalio.itelmobiledialer.service.jobs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class DriveCallRecordHelper {

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveCallRecordHelper(Drive drive) {
        this.drive = drive;
    }

    public final Task<String> getFolderIdAsync() {
        return Tasks.call(executor, () -> findOrCreateFolder() );
    }

    /**
     * Pages through every file in the drive space, following nextPageToken until it is null, and
     * returns the id of the first file named BubbleToneCallRecords. Only the name is compared, so
     * any file with that name matches. If none is found, it creates a folder with that name under
     * root. Any failure, in listing or in creation, yields null instead of a failed Task.
     */
    private String findOrCreateFolder() throws Exception {
        try {
            String pageToken = null;
            do {
                FileList result = drive.files().list().setSpaces("drive").setPageToken(pageToken).execute();
                for(File file: result.getFiles()) {
                    if(file.getName().equals("BubbleToneCallRecords"))
                        return file.getId();
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            File folder = new File().setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName("BubbleToneCallRecords");

            File file = drive.files().create(folder).execute();
            if (file == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return file.getId();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * The returned task completes when the upload ends, with or without an error.
     */
    public final Task<Object> uploadCallRecord(String oldPath, String folderId) {
        return Tasks.call(executor, () -> uploadFile(oldPath, folderId) );
    }

    /**
     * A path with no file behind it uploads nothing. The new Drive file takes the local file's
     * name, has folderId as its only parent and uses the fixed audio/x-wmv content type. An error
     * from create leaves the method and fails the Task. On success the result is always null.
     */
    private Object uploadFile(String oldPath, String folderId) throws Exception {
        java.io.File file = new java.io.File(oldPath);
        // File.length() gives 0 for a missing file, so this log line also appears when nothing is
        // uploaded.
        TagLogger.log("DriveCallRecordHelper", "uploadCallRecordFile: size: " + file.length() + " path: " + file.getAbsolutePath());
        if(file.exists()){
            TagLogger.log("DriveCallRecordHelper", "Uploading: "+file.getAbsolutePath());
            File metadata = new File();
            metadata.setName(file.getName());
            metadata.setParents(Collections.singletonList(folderId));

            FileContent mediaContent = new FileContent("audio/x-wmv", file);

            File file_new = drive.files().create(metadata, mediaContent).setFields("id").execute();
            TagLogger.log("DriveCallRecordHelper", "uploadCallRecordFile: id: "+file_new.getId()+" size: "+file_new.getSize());
        }

        return null;
    }

}
