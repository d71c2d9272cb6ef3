/*
 * Robolectric tests that drive the backup chain end to end. A receiver gets the alarm intent,
 * runService runs the IntentService it started, and the test then reads back the single file
 * written into a temporary folder, along with any notification or toast. The preferences set
 * beforehand decide whether a receiver starts anything at all, which file type and folder it
 * passes on as extras, and whether a notification is posted. Host.install runs before each test
 * and Host.settle after it. The boot test checks, through checkAlarm, the alarms rearmed from the
 * stored times and intervals.
 */
package com.torrodex.contactsbookmanager.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Website;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.Host;

import static com.torrodex.contactsbookmanager.services.BackupTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupServicesTest {

    /**
     * Repeat intervals in milliseconds: 7 × 86 400 000 = 604 800 000 for a week and 43 200 000 for
     * twelve hours. The boot test stores them as strings.
     */
    private static final long WEEK = 7 * 86400000L, HALF_DAY = 43200000L;

    /**
     * Each test gets a fresh folder, so onlyFile can require that the backup wrote exactly one
     * file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.install();
    }

    /** Fires the receiver as the alarm does and returns the service intent it started, checked for its action. */
    private static Intent fire(android.content.BroadcastReceiver receiver, String action, Class<?> service) {
        // The intent carries only the receiver as component and the action. Extras the service
        // gets, such as the file type and folder, come from the preferences the test set, as the
        // first test checks.
        receiver.onReceive(app(), new Intent(app(), receiver.getClass()).setAction(action));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        return started;
    }

    /** A data row of the mimetype with data1, data2, … as given. */
    private static ContentValues data(String mimetype, String... values) {
        // Keys follow the generic ContactsContract.Data columns, so the first value goes to data1.
        // A null value is stored as null, which lets a caller skip columns; for example, the
        // Organization title lands in data4 after two nulls.
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        for (int i = 0; i < values.length; i++) {
            row.put("data" + (i + 1), values[i]);
        }
        return row;
    }

    private static ContentValues phone(String number) {
        // Phone rows need the type in data2, and TYPE_MOBILE makes the backup label the number
        // "(Mobile)".
        return data(Phone.CONTENT_ITEM_TYPE, number, "" + Phone.TYPE_MOBILE);
    }

    private static String day(long time) {
        // The date text the logs sheet is expected to hold. The pattern has no milliseconds and
        // uses the default locale and time zone.
        return new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault()).format(new Date(time));
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void contactsAlarmBacksUpAllContactsToAnXlsFileAndNotifies() throws Exception {
        Host.addContact("Ann Smith", false, "555 0101");
        File folder = tmp.newFolder();
        // Notifications are switched on so the test can check the one notification posted after
        // saving.
        prefs().edit().putBoolean("switch_backup_key", true).putString("list_file_type_key", ".xls")
                .putString("settings_download_path", folder.getPath()).putBoolean("checkbox_notification", true).commit();

        Intent intent = fire(new AlarmReceiver(), AlarmReceiver.ACTION_BACKUP_CONTACTS, BackUpContactsService.class);
        assertEquals(".xls", intent.getStringExtra("file_contacts_extension"));
        assertEquals(folder.getPath(), intent.getStringExtra("settings_download_path"));
        runService(BackUpContactsService.class, intent);

        // The name is one four-digit group and five two-digit groups joined by underscores; the
        // regex checks only this shape, not the values.
        File xls = onlyFile(folder, "contacts_");
        assertTrue(xls.getName().matches("contacts_\\d{4}(_\\d\\d){5}\\.xls"));
        List<String> lines = read(xls);
        // Index 0 is the sheet-name line added by read, so index 1 is the header row and index 2
        // the first contact.
        assertEquals("Image|Name|Phone|Emails|Address|Organization|Job|Chat|Notes|Website|Favorite", lines.get(1));
        // The Image cell is empty, and the phone cell holds the number, its type label in
        // parentheses and trailing whitespace; the rest of the row is not checked. The row itself
        // is the failure message.
        assertTrue(lines.get(2), lines.get(2).matches("\\|Ann Smith\\|555 0101 \\(.+\\)\\s*\\|.*"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification text ends with the saved file's name.
        assertTrue(shadowOf(nm).getNotification(0).extras.getString("android.text").endsWith(xls.getName()));
    }

    @Test
    public void xlsBackupKeepsEachSameNamedContactsOwnDetailsAndPercentSigns() throws Exception {
        // The two contacts share a name but differ in every detail, so a backup that looked
        // details up by name would mix them. Im data5 is the protocol (3 Skype, 6 ICQ), Email and
        // Website data2 is the type (1 Home or Homepage, 2 Work), and Organization data1 is the
        // company, data4 the title.
        Host.addContact("Ann Smith", false, Arrays.asList(phone("555 0101"), data(Email.CONTENT_ITEM_TYPE, "ann@home.example", "1"),
                data(Organization.CONTENT_ITEM_TYPE, "Acme", null, null, "Boss"), data(Im.CONTENT_ITEM_TYPE, "ann.skype", null, null, null, "3"),
                data(Note.CONTENT_ITEM_TYPE, "Met in May"), data(Website.CONTENT_ITEM_TYPE, "http://example.com/a%20b", "1")));
        Host.addContact("Ann Smith", false, Arrays.asList(phone("555 0202"), data(Email.CONTENT_ITEM_TYPE, "ann@work.example", "2"),
                data(Organization.CONTENT_ITEM_TYPE, "Beta", null, null, "Clerk"), data(Im.CONTENT_ITEM_TYPE, "ann.icq", null, null, null, "6"),
                data(Note.CONTENT_ITEM_TYPE, "Old friend")));
        File folder = tmp.newFolder();
        // No file type is set here, yet the result is read as an xls workbook.
        prefs().edit().putBoolean("switch_backup_key", true).putString("settings_download_path", folder.getPath()).commit();

        runService(BackUpContactsService.class, fire(new AlarmReceiver(), AlarmReceiver.ACTION_BACKUP_CONTACTS, BackUpContactsService.class));

        // Rows 2 and 3 are the two contacts, and sorting makes the check independent of which one
        // is written first.
        List<String> rows = new ArrayList<>(read(onlyFile(folder, "contacts_")).subList(2, 4));
        Collections.sort(rows);
        // Each entry in a multi-valued cell ends with a newline, the Address cell stays empty, the
        // second contact's missing website leaves an empty cell, and the percent in the URL is
        // written as is.
        assertEquals(Arrays.asList("|Ann Smith|555 0101 (Mobile)\n|ann@home.example (Home)\n||Acme|Boss|ann.skype (Skype)\n|Met in May|http://example.com/a%20b (Homepage)\n|No",
                "|Ann Smith|555 0202 (Mobile)\n|ann@work.example (Work)\n||Beta|Clerk|ann.icq (ICQ)\n|Old friend||No"), rows);
    }

    @Test
    public void contactsAlarmWithVcfTypeWritesOneVcardFile() throws Exception {
        Host.addContact("Ann Smith", false, "555 0101");
        Host.addContact("Bob Jones", false, "555 0202");
        File folder = tmp.newFolder();
        prefs().edit().putBoolean("switch_backup_key", true).putString("list_file_type_key", ".vcf")
                .putString("settings_download_path", folder.getPath()).commit();

        runService(BackUpContactsService.class, fire(new AlarmReceiver(), AlarmReceiver.ACTION_BACKUP_CONTACTS, BackUpContactsService.class));

        File vcf = onlyFile(folder, "contacts_");
        assertTrue(vcf.getName().endsWith(".vcf"));
        String text = new String(Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one
        // counts every BEGIN:VCARD, here one per contact.
        assertEquals(2, text.split("BEGIN:VCARD", -1).length - 1);
        assertTrue(text.contains("Ann Smith") && text.contains("555 0202"));
        // Neither the file written nor the vCards read stay open.
        assertEquals(Collections.emptyList(), openFiles(folder, app().getCacheDir()));
    }

    @Test
    public void logsAlarmBacksUpCallsAndSmsToTwoSheets() throws Exception {
        Host.addContact("Ann Smith", false, "555 0101");
        // seedLogs adds two calls and two SMS, and this extra draft has no address.
        seedLogs();
        addSms(null, "Draft text", T2, 3);
        File folder = tmp.newFolder();
        prefs().edit().putBoolean("switch_logs_backup_key", true).putString("settings_logs_file_path", folder.getPath()).commit();

        // Logs use their own receiver, switch and folder preference.
        Intent intent = fire(new AlarmLogsReceiver(), AlarmLogsReceiver.ACTION_BACKUP_LOGS, BackUpLogsService.class);
        assertEquals(folder.getPath(), intent.getStringExtra("settings_logs_file_path"));
        runService(BackUpLogsService.class, intent);

        File xls = onlyFile(folder, "logs_");
        assertTrue(xls.getName().matches("logs_\\d{4}(_\\d\\d){5}\\.xls"));
        // Here calls come newest first (the T2 missed call before the T1 call), while SMS come
        // oldest first. 3725 s shows as 01:02:05 and a zero-length call as 00:00:00. A number with
        // a contact gets that contact's name; any other number, and the draft's null address,
        // shows Unknown, with the phone cell left empty for the draft.
        assertEquals(Arrays.asList("# Logs", "Name|Phone Number|Date|Duration|Type",
                "Unknown|555 0999|" + day(T2) + "|00:00:00|Missed",
                "Ann Smith|555 0101|" + day(T1) + "|01:02:05|Incoming",
                "# SMS Logs", "Name|Phone Number|Body|Date|Type",
                "Ann Smith|555 0101|Hello Ann|" + day(T1) + "|Inbox",
                "Unknown|555 0999|On my way|" + day(T2) + "|Sent",
                "Unknown||Draft text|" + day(T2) + "|Draft"), read(xls));
    }

    @Test
    public void logsBackupThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        seedLogs();
        // A plain file given as the folder makes the write fail.
        File notAFolder = tmp.newFile();
        prefs().edit().putBoolean("switch_logs_backup_key", true).putString("settings_logs_file_path", notAFolder.getPath())
                .putBoolean("checkbox_notification", true).commit();

        runService(BackUpLogsService.class, fire(new AlarmLogsReceiver(), AlarmLogsReceiver.ACTION_BACKUP_LOGS, BackUpLogsService.class));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // There is no notification even though the switch is on, and the failure shows as a toast
        // instead.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("Logs service : Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiversStartNothingWhenTheirSwitchIsOff() {
        // All preferences are empty, so both backup switches read as off.
        new AlarmReceiver().onReceive(app(), new Intent(AlarmReceiver.ACTION_BACKUP_CONTACTS));
        new AlarmLogsReceiver().onReceive(app(), new Intent(AlarmLogsReceiver.ACTION_BACKUP_LOGS));
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void bootRearmsBothAlarmsFromTheStoredTimesAndIntervalsOnlyWhenSwitchedOn() {
        // Both times lie in the future, one minute apart, so the two alarms can also be told apart
        // by trigger time.
        long contactsAt = System.currentTimeMillis() + 3600000L, logsAt = contactsAt + 60000L;
        prefs().edit().putLong("next_backup_time_key", contactsAt).putLong("next_backup_time_logs_key", logsAt)
                .putString("repeating_time_key", "" + WEEK).putString("repeating_time_logs_key", "" + HALF_DAY).commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // On this first pass both switches are still off, so nothing is armed.
        new AlarmBootReceiver().onReceive(app(), boot);
        assertEquals(0, alarms().getScheduledAlarms().size());

        prefs().edit().putBoolean("switch_backup_key", true).putBoolean("switch_logs_backup_key", true).commit();
        new AlarmBootReceiver().onReceive(app(), boot);
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        // The contacts alarm is expected first, then the logs alarm, each with its own stored time
        // and interval.
        assertEquals(2, armed.size());
        checkAlarm(armed.get(0), contactsAt, WEEK, AlarmReceiver.class, AlarmReceiver.ACTION_BACKUP_CONTACTS);
        checkAlarm(armed.get(1), logsAt, HALF_DAY, AlarmLogsReceiver.class, AlarmLogsReceiver.ACTION_BACKUP_LOGS);
    }

    /** An inexact repeating RTC_WAKEUP alarm whose PendingIntent broadcasts the action to the receiver. */
    public static void checkAlarm(ShadowAlarmManager.ScheduledAlarm alarm, long at, long interval, Class<?> receiver, String action) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A trigger time of zero or less skips this check, while type, interval, window and target
        // are always checked.
        if (at > 0) {
            assertEquals(at, alarm.getTriggerAtMs());
        }
        assertEquals(interval, alarm.getIntervalMs());
        // WINDOW_HEURISTIC is the window Robolectric records for an alarm set without an explicit
        // window.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        PendingIntent operation = alarm.operation;
        assertTrue(shadowOf(operation).isBroadcastIntent());
        Intent fired = shadowOf(operation).getSavedIntent();
        assertEquals(receiver.getName(), fired.getComponent().getClassName());
        assertEquals(action, fired.getAction());
    }
}
