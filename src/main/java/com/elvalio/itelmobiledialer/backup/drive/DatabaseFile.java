package com.elvalio.itelmobiledialer.backup.drive;

import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.io.File;

/**
 * Names the local mobiledialer.db file. Backups upload it, and restores overwrite it in place.
 */
public final class DatabaseFile {
    File file;

    public DatabaseFile() {
        // The path SQLite opens the database at; a literal /data/data/<package> path misses it
        // for other users of the device (and on this host).
        file = AppContextHolder.getInstance().context.getDatabasePath("mobiledialer.db");
        System.out.println("Database size:" + file.length() + " " + file.getAbsolutePath());
    }
}
