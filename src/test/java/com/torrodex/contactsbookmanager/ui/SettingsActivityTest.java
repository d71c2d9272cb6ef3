/*
 * Robolectric tests drive the settings screen as a user would and check what ends up in shared
 * preferences, the alarm manager, backup files and later screens. The tests open the screen, click
 * preferences, pick list entries and type a folder into the folder dialog; backUpLogsNow chains
 * these helpers. Scheduled backups are armed only when the screen goes away, so those tests call
 * pause().stop().destroy() before looking at alarms. Before each test the host providers and
 * permissions are installed. After each test the default locale is restored and background work is
 * drained so that nothing leaks into the next test.
 */
package com.torrodex.contactsbookmanager.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.services.AlarmLogsReceiver;
import com.torrodex.contactsbookmanager.services.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Host;

import static com.torrodex.contactsbookmanager.services.BackupServicesTest.checkAlarm;
import static com.torrodex.contactsbookmanager.services.BackupTestKit.*;
import static com.torrodex.contactsbookmanager.ui.Phonebook.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). Expected intervals are multiples of it, so
     * one week is 7 * DAY = 604800000.
     */
    private static final long DAY = 86400000L;

    /**
     * Each test gets a fresh folder, so onlyFile never sees backup files written by an earlier
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when the test instance is built, before any test changes the default locale. The
     * Bulgarian test changes Locale.getDefault() for the whole process, which is why tearDown puts
     * this value back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // Must run before any activity is built, so that contact, call log and SMS queries reach
        // the registered providers with their permissions already granted.
        Host.install();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    // ---- driving the settings screen as the user and the framework do ----

    static ActivityController<SettingsActivity> open() {
        // setup() runs create, start and resume, so the fragment and its preferences exist when
        // this returns.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    static PreferenceFragment settings(ActivityController<SettingsActivity> screen) {
        return screen.get().fragment;
    }

    static void click(PreferenceFragment f, String key) {
        // Goes through the same path as a tap: a switch toggles its checked state, and a path
        // preference runs its click listener, which opens the folder dialog.
        f.findPreference(key).performClick(f.getPreferenceScreen());
    }

    /** What ListPreference does when an entry is picked: ask the change listener, then store the value. */
    static void choose(PreferenceFragment f, String key, String value) {
        ListPreference preference = (ListPreference) f.findPreference(key);
        // The listener may refuse the value, and only an accepted value is stored, as the
        // framework does. The preference must have a change listener set, otherwise this call has
        // nothing to invoke.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    /** Types the folder into the open dialog's folder field, as the chooser does, and presses the positive button. */
    static void confirmFolder(File folder) {
        // Works on the newest dialog, so it must be called right after the click that opened the
        // folder dialog.
        MaterialDialog dialog = latestDialog();
        ((TextView) dialog.getCustomView().findViewById(R.id.file_path_chooser)).setText(folder.getPath());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Back up logs now: pref → dialog (name and folder) → positive; waits for the result dialog. Returns the dialog. */
    static MaterialDialog backUpLogsNow(File folder) throws Exception {
        PreferenceFragment f = settings(open());
        click(f, "pref_backup_logs_key");
        final MaterialDialog form = latestDialog();
        String name = ((TextView) form.getCustomView().findViewById(R.id.file_name_field)).getText().toString();
        // The form is pre-filled with "logs_" followed by today's day, month and year joined by
        // underscores.
        assertEquals("logs_" + new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(new Date()), name);
        confirmFolder(folder);
        // Once confirmed, the newest dialog must be a new one, the progress dialog. It is kept so
        // that the wait below can tell when something replaces it.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != form);
        // Runs the main looper until a newer dialog, the result, appears. It fails after about 5
        // seconds (500 rounds of 10 ms).
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != progress;
            }
        });
        return latestDialog();
    }

    private static ShadowAlarmManager.ScheduledAlarm only(List<ShadowAlarmManager.ScheduledAlarm> alarms) {
        // Requires exactly one alarm, so a duplicate or a missing alarm fails here instead of the
        // first one being picked silently.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    // ---- jobs ----

    @After
    public void settle() throws Exception {
        // Idles the main looper until the loader and task pools have been empty for five rounds in
        // a row, so a late result cannot reach the next test.
        Host.settle();
    }

    @Test
    public void choosingBulgarianSavesItRestartsSettingsAndTheMainScreenUsesIt() {
        // Starts from a known locale that is not Bulgarian.
        Locale.setDefault(Locale.US);
        ActivityController<SettingsActivity> screen = open();
        choose(settings(screen), "pref_language", "Български");

        // The choice is stored under "language", not under the preference key "pref_language".
        assertEquals("Български", prefs().getString("language", null));
        Intent restart = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // Checks the CLEAR_TOP bit with a mask, because the intent may carry other flags too.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Reset again, so the check after the launch proves that ContactsActivity itself applies
        // the saved language.
        Locale.setDefault(Locale.US);
        ContactsActivity main = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertEquals("bg", Locale.getDefault().getLanguage());
        Configuration bg = new Configuration();
        bg.setLocale(new Locale("bg"));
        // The expected title is resolved through a Bulgarian configuration context, so the
        // translation is not written into the test.
        assertEquals(app().createConfigurationContext(bg).getString(R.string.all_contacts_text),
                main.getSupportActionBar().getTitle());

        // Switching back is done from a fresh settings screen, after which the main screen shows
        // the English title.
        choose(settings(open()), "pref_language", "English");
        main = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertNotEquals("bg", Locale.getDefault().getLanguage());
        assertEquals("All contacts", main.getSupportActionBar().getTitle());
    }

    @Test
    public void contactsBackupScheduledInSettingsIsArmedOnLeaving() throws Exception {
        File folder = tmp.newFolder();
        ActivityController<SettingsActivity> screen = open();
        PreferenceFragment f = settings(screen);
        click(f, "switch_backup_key");
        choose(f, "list_period_key", f.getString(R.string.settings_period_1_week));
        choose(f, "list_file_type_key", ".vcf");
        click(f, "pref_download_path_key");
        confirmFolder(folder);
        // Nothing is armed while the screen is still open.
        assertEquals(0, alarms().getScheduledAlarms().size());

        // Taken just before leaving, so that the first trigger can be compared with one interval
        // from now.
        long now = System.currentTimeMillis();
        screen.pause().stop().destroy();

        assertTrue(prefs().getBoolean("switch_backup_key", false));
        assertEquals(".vcf", prefs().getString("list_file_type_key", null));
        assertEquals(folder.getPath(), prefs().getString("settings_download_path", null));
        // The period is stored as a millisecond string, so one week becomes "604800000".
        assertEquals("" + 7 * DAY, prefs().getString("repeating_time_key", null));
        ShadowAlarmManager.ScheduledAlarm alarm = only(alarms().getScheduledAlarms());
        checkAlarm(alarm, 0, 7 * DAY, AlarmReceiver.class, AlarmReceiver.ACTION_BACKUP_CONTACTS);
        // The first trigger falls one interval after leaving, with up to a minute of slack.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 7 * DAY) < 60000);
    }

    @Test
    public void pathsSavedWithNoExistingFolderShowTheRootOnReopening() {
        PreferenceFragment f = settings(open());
        click(f, "pref_download_path_key");
        // One relative path and one absolute path that does not exist. On reopening, both
        // summaries fall back to "/".
        confirmFolder(new File("backups"));
        click(f, "pref_logs_download_path_key");
        confirmFolder(new File("/no-such-folder"));

        f = settings(open());
        assertEquals("/", f.findPreference("pref_download_path_key").getSummary());
        assertEquals("/", f.findPreference("pref_logs_download_path_key").getSummary());
    }

    /** A folder picked after the screen turned with the chooser open closes the chooser. */
    @Test
    public void folderPickedAfterTheScreenTurnsClosesTheChooser() {
        ActivityController<SettingsActivity> screen = open();
        click(settings(screen), "pref_download_path_key");
        // Tapping the folder field opens the directory chooser fragment; idling lets its fragment
        // transaction run.
        latestDialog().getCustomView().findViewById(R.id.file_path_chooser).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() stands in for a rotation. The chooser is restored under the tag "hello" in
        // the new activity, and the test confirms it there.
        SettingsActivity turned = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        turned.getFragmentManager().findFragmentByTag("hello").getView()
                .findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming removes the chooser from the recreated activity's fragment manager.
        assertNull(turned.getFragmentManager().findFragmentByTag("hello"));
    }

    @Test
    public void logsBackupScheduledInSettingsIsArmedOnLeaving() throws Exception {
        File folder = tmp.newFolder();
        ActivityController<SettingsActivity> screen = open();
        PreferenceFragment f = settings(screen);
        click(f, "switch_logs_backup_key");
        choose(f, "list_logs_period_key", f.getString(R.string.settings_period_3_days));
        click(f, "pref_logs_download_path_key");
        confirmFolder(folder);
        screen.pause().stop().destroy();

        // The logs folder is kept under its own key, separate from the contacts backup folder.
        assertEquals(folder.getPath(), prefs().getString("settings_logs_file_path", null));
        // Three days is 259200000 ms.
        assertEquals("" + 3 * DAY, prefs().getString("repeating_time_logs_key", null));
        checkAlarm(only(alarms().getScheduledAlarms()), 0, 3 * DAY, AlarmLogsReceiver.class, AlarmLogsReceiver.ACTION_BACKUP_LOGS);
    }

    @Test
    public void eachPeriodGivesItsAlarmIntervalAndAnUnknownOneADay() {
        // Both switches are turned on in the preferences directly, because clicking them on every
        // pass would toggle them off again.
        prefs().edit().putBoolean("switch_backup_key", true).putBoolean("switch_logs_backup_key", true).commit();
        // This array and intervals are read in parallel. The null entry stands for "5 minutes",
        // which is not a listed period and is expected to fall back to one day.
        String[] periods = {"settings_period_12_hours", "settings_period_1_day", "settings_period_3_days",
                "settings_period_1_week", "settings_period_2_weeks", null};
        long[] intervals = {DAY / 2, DAY, 3 * DAY, 7 * DAY, 14 * DAY, DAY};
        for (int i = 0; i < periods.length; i++) {
            ActivityController<SettingsActivity> screen = open();
            PreferenceFragment f = settings(screen);
            // Looks up the period's string resource by name, so the label matches the current
            // locale.
            String period = periods[i] == null ? "5 minutes"
                    : f.getString(f.getResources().getIdentifier(periods[i], "string", app().getPackageName()));
            choose(f, "list_period_key", period);
            choose(f, "list_logs_period_key", period);
            screen.pause().stop().destroy();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                // The period is passed as the message, so a failure names the period that went
                // wrong.
                assertEquals(period, intervals[i], alarm.getIntervalMs());
            }
            // Checked on every pass, so leaving again must not add alarms beside the two already
            // present.
            assertEquals(2, alarms().getScheduledAlarms().size());
        }
    }

    @Test
    public void uncheckingTheSwitchesAndLeavingRemovesBothAlarms() {
        ActivityController<SettingsActivity> screen = open();
        // On a fresh install the first pair of clicks turns both switches on, and the second pair
        // below turns them off again.
        click(settings(screen), "switch_backup_key");
        click(settings(screen), "switch_logs_backup_key");
        screen.pause().stop().destroy();
        assertEquals(2, alarms().getScheduledAlarms().size());

        screen = open();
        click(settings(screen), "switch_backup_key");
        click(settings(screen), "switch_logs_backup_key");
        screen.pause().stop().destroy();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void backUpLogsNowWritesBothSheetsWithLocalizedTypesAndShowsTheResult() throws Exception {
        Host.addContact("Ann Smith", false, "555 0101");
        seedLogs();
        File folder = tmp.newFolder();

        MaterialDialog result = backUpLogsNow(folder);

        File xls = onlyFile(folder, "logs_");
        assertTrue(result.getContentView().getText().toString().contains(xls.getAbsolutePath()));
        SimpleDateFormat day = new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault());
        // read flattens the file into lines, with each sheet introduced by a "# " heading and
        // cells joined by "|". The order of the rows is part of what is checked. A number with no
        // contact is named "Unknown", and durations are written as hours:minutes:seconds.
        assertEquals(Arrays.asList("# Logs", "Name|Phone|Date|Duration|Type",
                "Unknown|555 0999|" + day.format(new Date(T2)) + "|00:00:00|Missed",
                "Ann Smith|555 0101|" + day.format(new Date(T1)) + "|01:02:05|Incoming",
                "# SMS Logs", "Name|Phone|Body|Date|Type",
                "Ann Smith|555 0101|Hello Ann|" + day.format(new Date(T1)) + "|Inbox",
                "Unknown|555 0999|On my way|" + day.format(new Date(T2)) + "|Sent"), read(xls));
    }

    @Test
    public void settingsGoingWhileTheLogsBackupRunsCrashNothing() throws Exception {
        // Background tasks wait until this latch is counted down.
        final CountDownLatch hold = Phonebook.holdBackgroundTasks(); // the backup waits behind it until the screen has gone
        // done marks that queued background work has run; crash counts any uncaught exception.
        final CountDownLatch done = new CountDownLatch(1), crash = new CountDownLatch(1);
        ActivityController<SettingsActivity> screen = open();
        click(settings(screen), "pref_backup_logs_key");
        confirmFolder(tmp.newFolder());
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy(); // as when the screen turns
        // Queued after the screen has gone, while the backup is still held.
        AsyncTask.execute(done::countDown);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread now counts crash instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.countDown());
        try {
            hold.countDown();
            assertTrue(done.await(5, TimeUnit.SECONDS));
            // Waits one more second in case a crash arrives late.
            assertFalse(crash.await(1, TimeUnit.SECONDS));
        } finally {
            // Restores the earlier handler so that later tests keep the usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
