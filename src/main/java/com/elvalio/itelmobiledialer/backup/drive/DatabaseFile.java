package com.elvalio.itelmobiledialer.backup.drive;

import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.io.File;

/**
 * Names the local mobiledialer.db file. Backups upload it, and restores overwrite it in place.
 */
public final class DatabaseFile {
    File file;

    public DatabaseFile() {
        file = AppContextHolder.getInstance().context.getDatabasePath("mobiledialer.db");
        // For example, package "com.example" gives
        // "/data/data/com.example/databases/mobiledialer.db".
        file = new File("/data/data/" + AppContextHolder.getInstance().context.getPackageName() + "/databases/mobiledialer.db");
        System.out.println("Database size:" + file.length() + " " + file.getAbsolutePath());
    }
}
