/*
 * Robolectric tests that drive the Excel and vCard import screens end to end. Each test writes
 * .xls or .vcf files into a fresh folder under /storage, opens an import screen, and works its
 * file list through taps, long-presses and dialog buttons. Results are checked three ways: by
 * querying ContactsContract through the app's content resolver, by the intents the screen starts,
 * and by the files left on disk. The folder must exist before any file is written, and it is
 * removed after each test. Small helpers write the workbooks and cards and read back previews and
 * stored rows.
 */
package com.torrodex.contactsbookmanager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import host.Host;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static com.torrodex.contactsbookmanager.ui.FileJobs.*;
import static com.torrodex.contactsbookmanager.ui.Phonebook.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * The eleven headers of a full import sheet, in column order. Tests change one header or drop
     * the last two to build files the import must refuse.
     */
    private static final String[] HEADERS = {"Image", "Name", "Phone", "Emails", "Address", "Organization", "Job",
            "Chat", "Notes", "Website", "Favorite"};

    /** The folder of this test under the phone's storage, which the import screens scan. */
    private final File storage = new File("/storage/files-test-" + UUID.randomUUID());

    @Before
    public void setUp() {
        Host.install();
        // The random UUID makes the folder new for each test, so false here means it could not be
        // made, and the test stops before any write fails.
        assertTrue(storage.mkdirs());
    }

    @After
    public void tearDown() {
        // Removes every file a test wrote, including any left by a failed import or delete.
        deleteTree(storage);
    }

    private File writeXls(String name, String... headers) throws Exception {
        // One data row: a blank Image cell and "Dan Ray" under Name, with every other column
        // blank.
        return writeXls(name, headers, new String[]{"", "Dan Ray"});
    }

    /** Under the headers, one row for each given one, its cells in the headers' order and the rest blank. */
    private File writeXls(String name, String[] headers, String[]... rows) throws Exception {
        File file = new File(storage, name);
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet sheet = workbook.createSheet("First Sheet", 0);
        // The headers drive the loop: each column writes its header in row 0 and then its cell in
        // every data row. A row shorter than the headers gets "" there, so {"", "Eve Ross"} under
        // 11 headers fills columns 2 to 10 with empty cells. Cells past headers.length are never
        // written.
        for (int column = 0; column < headers.length; column++) {
            sheet.addCell(new Label(column, 0, headers[column]));
            for (int row = 0; row < rows.length; row++) {
                sheet.addCell(new Label(column, row + 1, column < rows[row].length ? rows[row][column] : ""));
            }
        }
        // The workbook reaches the file only through write, and close must follow before the
        // screens can read it.
        workbook.write();
        workbook.close();
        return file;
    }

    private File writeVcf(String name) throws Exception {
        File file = new File(storage, name);
        // Two cards with CRLF line ends: Ann with a cell phone and Bob with only a name. The
        // preview is expected to list both names.
        String cards = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Smith;Ann;;;\r\nFN:Ann Smith\r\nTEL;TYPE=CELL:555 0101\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Jones;Bob;;;\r\nFN:Bob Jones\r\nEND:VCARD\r\n";
        Files.write(file.toPath(), cards.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Taps the file's row and returns the preview dialog of the names it holds. */
    private static MaterialDialog preview(RecyclerView files, String fileName) throws Exception {
        fileRow(files, fileName).performClick();
        // The preview dialog is found by the file name it shows.
        return waitForDialog(fileName);
    }

    private static List<String> names(MaterialDialog preview) {
        ListAdapter names = ((ListView) preview.getCustomView().findViewById(R.id.contact_names_list)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) {
            shown.add(names.getItem(i).toString());
        }
        String size = ((TextView) preview.getCustomView().findViewById(R.id.contacts_import_size)).getText().toString();
        // The count label must show the list's size in parentheses, e.g. "(2)" for two names, so
        // each call also checks that the label agrees with the list.
        assertEquals("(" + shown.size() + ")", size);
        return shown;
    }

    /** The stored data rows of the contacts with this name: kind=data1|data2|data3|data4|data5. */
    private static List<String> storedRows(String name) {
        List<String> rows = new ArrayList<>();
        // Ordered by _id, so the rows come back in the order they were inserted.
        try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"mimetype", "data1", "data2", "data3", "data4", "data5", "data15"},
                "display_name = ?", new String[]{name}, "_id")) {
            while (c.moveToNext()) {
                // The shared ITEM prefix is cut from the mimetype, so a phone row starts
                // "phone_v2=".
                StringBuilder row = new StringBuilder(c.getString(0).substring(ITEM.length())).append('=');
                for (int i = 1; i <= 5; i++) {
                    // An organization's data2 (written as "0") is no part of what the file holds.
                    boolean ignored = i == 2 && c.getString(0).endsWith("organization");
                    // A null column prints as "null" through StringBuilder.append, which gives
                    // e.g. "name=Ann Smith|null|null|null|null".
                    row.append(i > 1 ? "|" : "").append(ignored ? "-" : c.getString(i));
                }
                // A non-null data15 marks a row that holds photo bytes.
                rows.add(row.append(c.isNull(6) ? "" : "|photo").toString());
            }
        }
        return rows;
    }

    private static int starred(String name) {
        try (Cursor c = app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{"starred"}, "display_name = ?", new String[]{name}, null)) {
            // Fails the test when no contact has this name, instead of reading an empty cursor.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** Long-press on the file, Delete, confirm: the file is gone and the list scanned again. */
    private static void deleteThroughTheMenu(RecyclerView files, final String fileName) throws Exception {
        fileRow(files, fileName).performLongClick();
        chooseItem(waitForDialog(fileName), "Delete");
        MaterialDialog confirm = latestDialog();
        // The confirm dialog must carry the delete confirmation text before it is accepted.
        assertEquals(app().getString(R.string.dialog_confirmation_delete_text), confirm.getContentView().getText().toString());
        press(confirm, DialogAction.POSITIVE);
        // The list must hold rows again and none of them may be the file; requiring rows keeps a
        // list that is still empty mid-refresh from passing.
        Host.waitFor(() -> files.getChildCount() > 0 && fileRow(files, fileName) == null);
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void importsAnXlsWrittenByTheExportBackIntoTheContacts() throws Exception {
        // All contacts are deleted after the export, so whatever the import stores comes only from
        // the file.
        addAnnAndBob();
        exportAllToXls(storage, "backup");
        app().getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI, null, null);
        RecyclerView files = fileList(start(ImportExcelActivity.class));

        MaterialDialog preview = preview(files, "backup.xls");
        assertEquals(Arrays.asList("Ann Smith", "Bob Jones"), names(preview));
        press(preview, DialogAction.POSITIVE);
        waitForDialog(app().getString(R.string.dialog_import_text));

        // Phone data2 2 is mobile and 3 is work; type 0 with data3 "Boat" is a custom label. Email
        // 1 is home, postal 2 is work, im data5 0 is AIM and website 1 is homepage, so every type
        // must survive the round trip.
        assertEquals(Arrays.asList("name=Ann Smith|null|null|null|null",
                "phone_v2=555 0101|2|null|null|null",
                "phone_v2=555 0102|0|Boat|null|null",
                "email_v2=ann@example.com|1|null|null|null",
                "postal-address_v2=1 Main St|2|null|null|null",
                "organization=Acme|-|null|Engineer|null",
                "im=ann_aim|null|null|null|0",
                "note=Likes tea|null|null|null|null",
                "website=http://ann.example.com|1|null|null|null",
                "photo=null|null|null|null|null|photo"), storedRows("Ann Smith"));
        assertEquals(Arrays.asList("name=Bob Jones|null|null|null|null", "phone_v2=555 0202|3|null|null|null"),
                storedRows("Bob Jones"));
        // The star survives too: Ann comes back starred and Bob does not.
        assertEquals(1, starred("Ann Smith"));
        assertEquals(0, starred("Bob Jones"));
    }

    /** Back on the progress dialog while the first contact is stored: the rest is not imported; an untagged phone is kept whole. */
    @Test
    public void xlsImportEndsWhenItsProgressIsDismissedAndKeepsAnUntaggedPhoneWhole() throws Exception {
        // Dan has a phone with no type tag, and Eve has only a name.
        writeXls("two.xls", HEADERS, new String[]{"", "Dan Ray", "555 0101"}, new String[]{"", "Eve Ross"});
        RecyclerView files = fileList(start(ImportExcelActivity.class));
        final CountDownLatch storing = new CountDownLatch(1);
        app().getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Only the first change raised off the main thread blocks; main-thread
                // notifications and later stores pass straight through.
                if (Looper.myLooper() != Looper.getMainLooper() && storing.getCount() > 0) {
                    storing.countDown();
                    try {
                        Thread.sleep(5000); // a slow store, until the task is cancelled
                    } catch (InterruptedException e) {
                        // cancelled: the store goes on
                    }
                }
            }
        });
        press(preview(files, "two.xls"), DialogAction.POSITIVE);
        MaterialDialog progress = waitForDialog(app().getString(R.string.dialog_importing_text));
        // Waits until the first store is under way, so the back press lands while it runs.
        Host.waitFor(() -> storing.getCount() == 0);

        progress.onBackPressed();
        Host.settle();

        // Dan, whose store was already running, is kept whole: one phone "555 0101" stored as type
        // 2. Eve, who comes after the back press, is never stored.
        assertEquals(Arrays.asList("name=Dan Ray|null|null|null|null", "phone_v2=555 0101|2|null|null|null"),
                storedRows("Dan Ray"));
        assertEquals(Arrays.asList(), storedRows("Eve Ross"));
    }

    /** A header claimed by two fields, and a missing header: error dialogs, nothing imported. */
    @Test
    public void xlsWithClashingOrMissingHeadersIsRefusedWithItsErrorDialog() throws Exception {
        String[] clashing = HEADERS.clone();
        // The Name header now also claims the phone column, so two fields match one header and the
        // error names the phone column.
        clashing[1] = "Name / Phone";
        writeXls("clashing.xls", clashing);
        // Keeps headers Image through Notes and drops Website and Favorite; the error names the
        // website column.
        writeXls("missing.xls", Arrays.copyOf(HEADERS, 9));
        RecyclerView files = fileList(start(ImportExcelActivity.class));
        String[][] expected = {{"clashing.xls", app().getString(R.string.dialog_error_identical_columns_text),
                app().getString(R.string.excel_error_check_phone_column)},
                {"missing.xls", app().getString(R.string.dialog_error_columns_order_text),
                        app().getString(R.string.excel_error_check_website_column)}};

        for (String[] file : expected) {
            press(preview(files, file[0]), DialogAction.POSITIVE);
            MaterialDialog error = waitForDialog(app().getString(R.string.dialog_error_title));
            assertEquals(file[1], ((TextView) error.getCustomView().findViewById(R.id.error_details)).getText().toString());
            String more = ((TextView) error.getCustomView().findViewById(R.id.error_more_details)).getText().toString();
            assertTrue(more, more.contains(file[2]));
            // Each error dialog is closed before the next file is tried.
            press(error, DialogAction.POSITIVE);
        }
        try (Cursor c = app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            // Neither refused file may add any contact.
            assertEquals(0, c.getCount());
        }
    }

    /** The file menu: Details previews, Open hands the file to a viewer, Delete removes it; Refresh finds new files. */
    @Test
    public void xlsFileMenuPreviewsOpensAndDeletesTheFileAndRefreshFindsNewOnes() throws Exception {
        File file = writeXls("old.xls", HEADERS);
        ImportExcelActivity activity = start(ImportExcelActivity.class);
        RecyclerView files = fileList(activity);
        assertNotNull(fileRow(files, "old.xls"));

        fileRow(files, "old.xls").performLongClick();
        chooseItem(waitForDialog("old.xls"), "Details");
        // The Details preview fills in later, so the test waits until its custom view is set
        // before reading names.
        Host.waitFor(() -> latestDialog().getCustomView() != null);
        assertEquals(Arrays.asList("Dan Ray"), names(latestDialog()));
        press(latestDialog(), DialogAction.NEGATIVE);

        fileRow(files, "old.xls").performLongClick();
        chooseItem(waitForDialog("old.xls"), "Open");
        // Open must hand the file to a viewer as ACTION_VIEW with the Excel type and the file's
        // own URI.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.ms-excel", open.getType());
        assertEquals(Uri.fromFile(file), open.getData());

        // Written after the first scan, so only the Refresh menu item can list it.
        writeXls("new.xls", HEADERS);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Host.waitFor(() -> fileRow(files, "new.xls") != null);

        deleteThroughTheMenu(files, "old.xls");

        assertFalse(file.exists());
    }

    @Test
    public void importingAVcfPreviewsItsNamesAndHandsTheFileToTheHost() throws Exception {
        File file = writeVcf("cards.vcf");
        ImportVcfActivity activity = start(ImportVcfActivity.class);
        MaterialDialog preview = preview(fileList(activity), "cards.vcf");
        assertEquals(Arrays.asList("Ann Smith", "Bob Jones"), names(preview));

        // Accepting a vCard preview imports nothing here: the file is handed on as ACTION_VIEW
        // text/x-vcard and the screen finishes.
        press(preview, DialogAction.POSITIVE);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
        assertTrue(activity.isFinishing());
    }

    /** Leaving an import screen and coming back while its first scan runs: one scan, each file listed once. */
    @Test
    public void returningToAnImportScreenMidScanListsEachFileOnce() throws Exception {
        writeVcf("cards.vcf");
        writeXls("sheet.xls", HEADERS);
        for (Class<? extends Activity> screen : Arrays.asList(ImportVcfActivity.class, ImportExcelActivity.class)) {
            // The scan the screen starts in setup queues behind this held job, so the pause, stop
            // and restart below happen mid-scan.
            final CountDownLatch scanning = Phonebook.holdBackgroundTasks(); // a slow storage: the scan waits for this
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(app(), screen)).setup();
            controller.pause().stop().restart().start().resume();
            // Lets the held scan go on once the screen is back in front.
            scanning.countDown();
            RecyclerView files = fileList(controller.get());
            Host.settle();

            assertFalse(controller.get().isFinishing());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // No dialog, progress included, may stay showing once the scan ends.
                assertFalse(dialog.isShowing());
            }
            int rows = 0;
            for (int i = 0; i < files.getChildCount(); i++) {
                // Exactly one row may show this test's folder; a second scan adding its results
                // would make it 2.
                rows += Host.texts(files.getChildAt(i)).contains(storage.getPath()) ? 1 : 0;
            }
            assertEquals(1, rows);
        }
    }

    @Test
    public void deletingAVcfFromItsMenuRemovesTheFile() throws Exception {
        File file = writeVcf("old.vcf");
        RecyclerView files = fileList(start(ImportVcfActivity.class));
        assertNotNull(fileRow(files, "old.vcf"));

        deleteThroughTheMenu(files, "old.vcf");

        assertFalse(file.exists());
    }
}
