package com.torrodex.contactsbookmanager.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import jxl.Sheet;
import jxl.Workbook;

import static org.robolectric.Shadows.shadowOf;

/** Small shared setup of the backup and restore tests: phone data, preferences, services, sheets. */
public class BackupTestKit {

    public static final Uri CALLS = Uri.parse("content://call_log/calls");
    public static final Uri SMS = Uri.parse("content://sms");
    /** Whole seconds: the logs files keep dates to the second. */
    public static final long T1 = 1700000000000L, T2 = 1700003600000L;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** One incoming call of 1 h 2 min 5 s from a contact, one missed call from an unknown number, and two SMS. */
    public static void seedLogs() {
        addCall("555 0101", "Ann Smith", T1, 3725, 1);
        addCall("555 0999", null, T2, 0, 3);
        addSms("555 0101", "Hello Ann", T1, 1);
        addSms("555 0999", "On my way", T2, 2);
    }

    public static void addCall(String number, String name, long date, long duration, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("date", date);
        v.put("duration", duration);
        v.put("type", type);
        v.put("new", 1);
        app().getContentResolver().insert(CALLS, v);
    }

    public static void addSms(String address, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", type);
        app().getContentResolver().insert(SMS, v);
    }

    /** The rows a stand-in holds, oldest first, as "col|col|…". */
    public static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(uri, columns, null, null, "date")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Starts the IntentService as the system does and waits until its worker has handled the intent. */
    public static void runService(Class<? extends IntentService> service, Intent intent) throws Exception {
        final IntentService started = Robolectric.buildService(service, intent).create().startCommand(0, 7).get();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return shadowOf(started).getStopSelfId() == 7;
            }
        });
    }

    /** The single file of the folder whose name starts with the prefix. */
    public static File onlyFile(File folder, String prefix) {
        File[] files = folder.listFiles();
        if (files == null || files.length != 1 || !files[0].getName().startsWith(prefix)) {
            throw new AssertionError("expected one " + prefix + " file in " + folder);
        }
        return files[0];
    }

    /** The files under the folders that this process holds open (read from Linux's /proc/self/fd). */
    public static List<String> openFiles(File... folders) throws Exception {
        List<String> open = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target;
            try {
                target = Files.readSymbolicLink(fd.toPath()).toString();
            } catch (IOException closed) {
                continue;
            }
            for (File folder : folders) {
                if (target.startsWith(folder.getCanonicalPath() + File.separator)) {
                    open.add(target);
                }
            }
        }
        return open;
    }

    /** Sheet names, then each sheet's rows as "cell|cell|…". */
    public static List<String> read(File xls) throws Exception {
        Workbook workbook = Workbook.getWorkbook(xls);
        List<String> lines = new ArrayList<>();
        for (Sheet sheet : workbook.getSheets()) {
            lines.add("# " + sheet.getName());
            for (int r = 0; r < sheet.getRows(); r++) {
                StringBuilder row = new StringBuilder();
                for (int col = 0; col < sheet.getColumns(); col++) {
                    row.append(col > 0 ? "|" : "").append(sheet.getCell(col, r).getContents());
                }
                lines.add(row.toString());
            }
        }
        workbook.close();
        return lines;
    }
}
