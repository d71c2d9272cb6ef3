/*
 * Robolectric tests for the call-log and SMS restore screen. They write two-sheet .xls workbooks
 * into a fresh folder under /storage, open RestoreLogsActivity, tap a file and confirm, then check
 * the dialog that ends the restore and the rows read back from the CALLS and SMS providers. One
 * test restores the files made by the manual and the scheduled log backups on an empty phone. List
 * rows are found by binding the list's own adapter for each position, so a file counts even when
 * no view shows it.
 */
package com.torrodex.contactsbookmanager.ui;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.services.AlarmLogsReceiver;
import com.torrodex.contactsbookmanager.services.BackUpLogsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import host.Host;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static com.torrodex.contactsbookmanager.services.BackupTestKit.*;
import static com.torrodex.contactsbookmanager.ui.Phonebook.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RestoreLogsTest {

    /**
     * Provider columns read back, in the order that each expected "a|b|…" string joins them.
     */
    private static final String[] CALL_COLUMNS = {"number", "name", "date", "duration", "type", "new"};
    private static final String[] SMS_COLUMNS = {"address", "body", "date", "type"};

    /** The restore scans the real /storage/ tree. */
    private final File folder = new File("/storage/restore-logs-test-" + UUID.randomUUID());

    @Before
    public void setUp() {
        Host.install();
        assertTrue(folder.mkdirs());
    }

    @After
    public void tearDown() {
        FileJobs.deleteTree(folder);
    }

    private static String day(long time) {
        // Writes dates as the workbooks' Date cells hold them; the tests expect the restore to
        // read this text back to the same millisecond value, e.g. T1.
        return new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault()).format(new Date(time));
    }

    /** A logs workbook: sheet 0 calls, sheet 1 SMS; each row is "cell|cell|…", the first one the headers. */
    private File workbook(String name, String[] calls, String[] sms) throws Exception {
        File file = new File(folder, name);
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        String[][] sheets = {calls, sms};
        // Sheet 0 holds calls and sheet 1 holds SMS; the restore reads them by position.
        for (int s = 0; s < 2; s++) {
            WritableSheet sheet = workbook.createSheet("sheet" + s, s);
            for (int r = 0; r < sheets[s].length; r++) {
                // The -1 limit keeps empty trailing cells, and a leading "|" gives an empty first
                // cell, so cells never shift left.
                String[] cells = sheets[s][r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    sheet.addCell(new Label(c, r, cells[c]));
                }
            }
        }
        workbook.write();
        workbook.close();
        return file;
    }

    /** Opens the restore screen and waits for the /storage/ scan to list its files. */
    private static RecyclerView openRestore() throws Exception {
        RestoreLogsActivity activity = Robolectric.buildActivity(RestoreLogsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The adapter is set only once the scan has listed its files.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    /** The list's row showing the file, bound by the list's own adapter; null when it is not listed. */
    private static RecyclerView.ViewHolder row(RecyclerView list, File file) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each position, so rows that are not laid out are still
            // checked.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView name = (TextView) row.itemView.findViewById(R.id.current_file_name);
            // Matches on both name and parent folder, because other folders under /storage can
            // hold a file of the same name. Rows without a name view are skipped.
            if (name != null && name.getText().toString().equals(file.getName())
                    && ((TextView) row.itemView.findViewById(R.id.current_file_path)).getText().toString().equals(file.getParent())) {
                return row;
            }
        }
        return null;
    }

    /** Taps (or long-presses) the row showing the file, as the user does. */
    private static void tap(RecyclerView list, File file, boolean longPress) {
        RecyclerView.ViewHolder row = row(list, file);
        assertNotNull(file + " not listed", row);
        if (longPress) {
            row.itemView.performLongClick();
        } else {
            row.itemView.performClick();
        }
    }

    /** Restore screen → tap the file → confirm; returns the dialog that ends the restore. */
    private static MaterialDialog restore(File file) throws Exception {
        tap(openRestore(), file, false);
        final MaterialDialog confirm = latestDialog();
        // The confirm dialog is titled with the chosen file's name.
        assertEquals(file.getName(), confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog that is latest right after the confirm press is taken as the progress dialog.
        // The restore counts as ended once another dialog replaces it as latest.
        final Dialog progress = ShadowDialog.getLatestDialog();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != progress;
            }
        });
        return latestDialog();
    }

    private static String errorText(MaterialDialog dialog) {
        View view = dialog.getCustomView();
        // Plain dialogs give their content text; error dialogs give details and more details
        // joined by " / ", the form the expected messages use.
        return view == null ? dialog.getContentView().getText().toString()
                : ((TextView) view.findViewById(R.id.error_details)).getText() + " / "
                + ((TextView) view.findViewById(R.id.error_more_details)).getText();
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void restoreInsertsTheCallsAndSmsOfTheChosenFile() throws Exception {
        // The calls include a duration in HH:MM:SS form, types written in mixed case, and a row
        // whose name is a single space. The SMS rows include one with an empty name.
        File file = workbook("calls.xls",
                new String[]{"Name|Phone|Date|Duration|Type",
                        "Ann Smith|555 0101|" + day(T1) + "|01:02:05|Incoming",
                        "Bob Jones|555 0202|" + day(T2) + "|00:00:07|OUTGOING",
                        "Unknown|555 0999|" + day(T2 + 1000) + "|00:00:00|missed",
                        " |555 0000|" + day(T2) + "|00:00:01|Incoming"},
                new String[]{"Name|Phone|Body|Date|Type",
                        "Ann Smith|555 0101|Hello Ann|" + day(T1) + "|Inbox",
                        "Bob Jones|555 0202|On my way|" + day(T2) + "|Sent",
                        "|555 0999|Unsent|" + day(T2 + 1000) + "|Draft"});

        MaterialDialog result = restore(file);

        // On failure the message shows the error text of the dialog that appeared instead.
        assertEquals(errorText(result), "The logs were restored.", result.getContentView().getText().toString());
        // 01:02:05 becomes 3600+120+5 = 3725 seconds; Incoming, OUTGOING and missed become types
        // 1, 2 and 3 whatever their case. The row with a blank name is not restored, and every
        // call gets new = 1.
        assertEquals(Arrays.asList("555 0101|Ann Smith|" + T1 + "|3725|1|1", "555 0202|Bob Jones|" + T2 + "|7|2|1",
                "555 0999|Unknown|" + (T2 + 1000) + "|0|3|1"), rows(CALLS, CALL_COLUMNS));
        // Inbox, Sent and Draft become SMS types 1, 2 and 3; the SMS with an empty name is still
        // restored.
        assertEquals(Arrays.asList("555 0101|Hello Ann|" + T1 + "|1", "555 0202|On my way|" + T2 + "|2",
                "555 0999|Unsent|" + (T2 + 1000) + "|3"), rows(SMS, SMS_COLUMNS));
    }

    @Test
    public void filesOfTheManualAndTheScheduledBackupRestoreTheSameCallsAndSms() throws Exception {
        Host.addContact("Ann Smith", false, "555 0101");
        seedLogs();
        // The seeded logs as the phone holds them, kept to compare with each restore.
        List<String> calls = rows(CALLS, "number", "date", "duration", "type");
        List<String> sms = rows(SMS, SMS_COLUMNS);
        File manual = new File(folder, "manual"), scheduled = new File(folder, "scheduled");
        manual.mkdir();
        scheduled.mkdir();
        SettingsActivityTest.backUpLogsNow(manual);
        prefs().edit().putBoolean("switch_logs_backup_key", true).putString("settings_logs_file_path", scheduled.getPath()).commit();
        // The alarm receiver starts the backup service, which is then run by hand to write the
        // scheduled file.
        new AlarmLogsReceiver().onReceive(app(), new Intent(AlarmLogsReceiver.ACTION_BACKUP_LOGS));
        runService(BackUpLogsService.class, org.robolectric.Shadows.shadowOf(app()).getNextStartedService());

        for (File backup : new File[]{onlyFile(manual, "logs_"), onlyFile(scheduled, "logs_")}) {
            Host.install(); // another, empty phone
            assertEquals(backup.getName(), "The logs were restored.", restore(backup).getContentView().getText().toString());
            // Calls are compared on number, date, duration and type only.
            assertEquals(backup.getName(), calls, rows(CALLS, "number", "date", "duration", "type"));
            assertEquals(backup.getName(), sms, rows(SMS, SMS_COLUMNS));
        }
    }

    @Test
    public void badFilesEndInTheirErrorDialogs() throws Exception {
        // A valid SMS sheet shared by the first two files, so in those only the calls sheet is at
        // fault.
        String[] sms = {"Name|Phone|Body|Date|Type", "Ann|555 0101|Hi|" + day(T1) + "|Inbox"};
        File identical = workbook("identical.xls",
                new String[]{"Name and phone|Date|Duration|Type", "Ann|" + day(T1) + "|00:00:01|Incoming"}, sms);
        File badDuration = workbook("duration.xls",
                new String[]{"Name|Phone|Date|Duration|Type", "Ann|555 0101|" + day(T1) + "|1m:00:05|Incoming"}, sms);
        File missing = workbook("missing.xls",
                new String[]{"Name|Phone|Date|Duration|Type", "Ann|555 0101|" + day(T1) + "|00:00:05|Incoming"},
                new String[]{"Name|Phone|Date|Type", "Ann|555 0101|" + day(T1) + "|Inbox"});

        // One header claiming both name and phone leaves the calls' Phone column doubly claimed.
        assertEquals("Some columns have the same header. / Please check these columns:\nPhone (calls)", errorText(restore(identical)));
        assertEquals("A call duration is not in the HH:MM:SS format.", errorText(restore(badDuration)));
        // The bad duration stops the restore before any call is inserted.
        assertEquals(0, rows(CALLS, CALL_COLUMNS).size());
        // The SMS sheet lacks its Body header.
        assertEquals("Some columns are missing. / Please check these columns:\nBody (SMS)", errorText(restore(missing)));
        assertEquals(0, rows(SMS, SMS_COLUMNS).size());
    }

    @Test
    public void longPressDeleteRemovesTheFileFromDiskAndList() throws Exception {
        final File file = workbook("old.xls", new String[]{"Name"}, new String[]{"Name"});
        final RecyclerView list = openRestore();
        // The first scan's adapter; a delete triggers a new scan, which sets a different one.
        final RecyclerView.Adapter scanned = list.getAdapter();
        tap(list, file, true);
        MaterialDialog menu = latestDialog();
        // Item 1 of the long-press menu.
        Phonebook.clickItem(menu, 1); // "Delete"
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(file.exists());
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return list.getAdapter() != scanned;
            }
        });
        assertNull(row(list, file));
    }

    @Test
    public void turningTheScreenWhileTheScanRunsListsEachFileOnceAndStays() throws Exception {
        File file = workbook("calls.xls", new String[]{"Name"}, new String[]{"Name"});
        // The scan started by setup waits behind this held job until after the recreate.
        final CountDownLatch hold = Phonebook.holdBackgroundTasks(); // the scan waits behind it until the screen has turned
        ActivityController<RestoreLogsActivity> screen = Robolectric.buildActivity(RestoreLogsActivity.class).setup();
        screen.recreate();
        // Releases the held scan once the recreated screen is up.
        hold.countDown();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getAdapter() != null);
        Host.settle();

        assertFalse(screen.get().isFinishing());
        int shown = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            // Counts rows showing this test's folder; a scan from the old screen and one from the
            // new would list the file twice.
            shown += Host.texts(row.itemView).contains(file.getParent()) ? 1 : 0;
        }
        assertEquals(1, shown);
    }
}
