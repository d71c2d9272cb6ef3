/*
 * Re-registers the two repeating backup alarms from saved preferences whenever this receiver gets
 * a broadcast, whatever its action. Each switch that is on leads to its setter, which reads that
 * backup's interval, builds the same broadcast PendingIntent the matching alarm receiver expects,
 * and schedules it starting from the next backup time that receiver last stored.
 */
package com.torrodex.contactsbookmanager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Each backup type is rescheduled only when its own switch is on; a switch that is off
        // schedules nothing here.
        boolean contactsBackupEnable = pref.getBoolean("switch_backup_key", false);

        if (contactsBackupEnable) {
            // The alarm receiver writes this key each time it fires; if it was never written, the
            // default 0 is the epoch, a time already past, so AlarmManager fires the first alarm
            // right away.
            long date = pref.getLong(AlarmReceiver.NEXT_BACKUP_TIME_KEY, 0);
            setContactsAlarm(context, date);

        }

        boolean logsBackupEnable = pref.getBoolean("switch_logs_backup_key", false);

        if (logsBackupEnable) {
            long date = pref.getLong(AlarmLogsReceiver.NEXT_BACKUP_TIME_KEY, 0);
            setLogsAlarm(context, date);

        }

    }// onReceive

    private void setContactsAlarm(Context context, long date) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string of milliseconds; the default 86400000 is 24 hours,
        // and a non-numeric value throws NumberFormatException.
        long repeatingTime = Long.parseLong(pref.getString("repeating_time_key", "86400000"));

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(AlarmReceiver.ACTION_BACKUP_CONTACTS);
        // Request code 0 here and 1 for logs keep the two PendingIntents apart; reusing a matching
        // PendingIntent lets AlarmManager replace the earlier alarm for it rather than add a
        // second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, date, repeatingTime, pendingIntent);
    }// setContactsAlarm

    private void setLogsAlarm(Context context, long date) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long repeatingTime = Long.parseLong(pref.getString("repeating_time_logs_key", "86400000"));

        Intent alarmIntent = new Intent(context, AlarmLogsReceiver.class);
        alarmIntent.setAction(AlarmLogsReceiver.ACTION_BACKUP_LOGS);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, date, repeatingTime, pendingIntent);
    }// setLogsAlarm

}// AlarmBootReceiver
