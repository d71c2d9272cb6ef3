/*
 * Handles the logs backup alarm: when the logs switch is on, it records the next expected run time
 * and hands the actual export to BackUpLogsService; when the switch is off, the broadcast is
 * ignored.
 */
package com.torrodex.contactsbookmanager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmLogsReceiver extends BroadcastReceiver {

    public static final String ACTION_BACKUP_LOGS =
                                    "com.torrodex.contactsbookmanager.ACTION_BACKUP_LOGS";

    public static final String NEXT_BACKUP_TIME_KEY = "next_backup_time_logs_key";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean logsBackupEnable = pref.getBoolean("switch_logs_backup_key", false);

        if (logsBackupEnable) {
            long repeatingTime = Long.parseLong(pref.getString("repeating_time_logs_key", "86400000"));
            // Stored so AlarmBootReceiver can reschedule from this point; with the default
            // 86400000 it is exactly one day after now.
            long nextBackupTime = System.currentTimeMillis() + repeatingTime;

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(NEXT_BACKUP_TIME_KEY, nextBackupTime);
            editor.apply();

            Intent logsIntent = new Intent(context, BackUpLogsService.class);
            logsIntent.setAction(ACTION_BACKUP_LOGS);
            // An empty path is passed on unchanged, and the service then writes to its internal
            // files directory.
            String logsFilePath = pref.getString("settings_logs_file_path", "");
            logsIntent.putExtra("settings_logs_file_path", logsFilePath);
            context.startService(logsIntent);
        }// if

    }// onReceive

}// AlarmLogsReceiver
