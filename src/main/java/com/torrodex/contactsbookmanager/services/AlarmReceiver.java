/*
 * Handles the contacts backup alarm the same way as the logs one: if the contacts switch is on, it
 * saves the next run time under NEXT_BACKUP_TIME_KEY and starts BackUpContactsService with the
 * action, the chosen file extension and the download path as extras. With the switch off, the
 * broadcast does nothing.
 */
package com.torrodex.contactsbookmanager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String TAG = AlarmReceiver.class.getSimpleName();

    public static final String ACTION_BACKUP_CONTACTS =
                                    "com.torrodex.contactsbookmanager.ACTION_BACKUP_CONTACTS";
    public static final String BACKUP_CONTACTS_KEY = "backup_contacts";
    public static final String FILE_EXTENSION_KEY = "file_contacts_extension";

    public static final String NEXT_BACKUP_TIME_KEY = "next_backup_time_key";

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backupEnable = pref.getBoolean("switch_backup_key", false);

        if (backupEnable) {
            long repeatingTime = Long.parseLong(pref.getString("repeating_time_key", "86400000"));
            // Now plus the interval; AlarmBootReceiver reads this back as the first trigger time
            // when it re-creates the alarm.
            long nextBackupTime = System.currentTimeMillis() + repeatingTime;

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(NEXT_BACKUP_TIME_KEY, nextBackupTime);
            editor.apply();

            Intent backupIntent = new Intent(context, BackUpContactsService.class);
            backupIntent.setAction(ACTION_BACKUP_CONTACTS);
            // Defaults to ".xls" when no file type was picked; the download path defaults to an
            // empty string.
            String fileExtension = pref.getString("list_file_type_key", ".xls");
            backupIntent.putExtra(FILE_EXTENSION_KEY, fileExtension);
            String filePath = pref.getString("settings_download_path", "");
            backupIntent.putExtra("settings_download_path", filePath);
            context.startService(backupIntent);
        }

    }// onReceive
}// AlarmReceiver
