package com.drarotec.lib233.common;

import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;

/** Backs up the library's preferences, which hold the unique device id. */
public class CogBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("acorn_preferences", new SharedPreferencesBackupHelper(this, "acorn_preferences"));
    }

    /** Tells the backup service that the preferences changed. */
    public static void dataChanged(Application application) {
        new BackupManager(application).dataChanged();
    }
}
