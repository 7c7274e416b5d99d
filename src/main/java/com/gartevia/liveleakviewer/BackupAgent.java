package com.gartevia.liveleakviewer;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.gartevia.liveleakviewer.tools.Common;

import java.io.File;
import java.io.IOException;

/**
 * BackupAgent for Liveleak Viewer
 *
 */
public class BackupAgent extends BackupAgentHelper {

    /**
     * This value is handed to SharedPreferencesBackupHelper as the name of the preferences set to
     * back up.
     */
    private static String PREFS_NAME = "com.gartevia.liveleakviewer_preferences";
    private static String PREFS_KEY  = "APP_PREFS";

    // Allocate helper and add it to the backup agent
    @Override
    public void onCreate() {
        FileBackupHelper dbHelper = new FileBackupHelper(this, "favorites.db");
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this, PREFS_NAME);
        // The key tags this helper's data in the backup set; renaming it keeps existing backups
        // from reaching this helper on restore.
        addHelper("favorites.db", dbHelper);
        addHelper(PREFS_KEY, prefsHelper);
    }


    /**
     * Point the files directory at the directory holding the favorites database
     *
     * @return The parent directory of the favorites database.
     */
    @Override
    public File getFilesDir() {
        // FileBackupHelper resolves file names against getFilesDir(), so this points it at the
        // databases directory that holds favorites.db.
        File path = getDatabasePath("favorites.db");
        return path.getParentFile();
    }

    /**
     * Synchronize backup
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper performs backup
        synchronized (Common.sDataLock) {
            // Anything writing favorites.db must hold Common.sDataLock too, or a backup can copy a
            // half-written file.
            super.onBackup(oldState, data, newState);
        }
    }

    /**
     * Synchronize restore
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper restores the file
        synchronized (Common.sDataLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
