/*
 * Drives the Excel and vCard export screens under Robolectric and reads back what they write, with
 * jxl for the sheet and as UTF-8 text for the cards. Each test starts from the two contacts seeded
 * by FileJobs.addAnnAndBob and goes through the contact list, the export dialog and the folder
 * chooser using the FileJobs helpers. The dialog keeps its folder in default SharedPreferences
 * under "last_download_path", and several tests read that key directly. Exports go into a per-test
 * TemporaryFolder, so any folder below it that the test does not create does not exist, and that
 * is how the error and fallback paths are reached.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;
import jxl.Sheet;
import jxl.Workbook;

import static com.torrodex.contactsbookmanager.ui.FileJobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so one test's exported
     * files never show up in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.install();
        addAnnAndBob();
    }

    /**
     * Column 0 stays empty because the photo is placed as a drawing, not as text. Each
     * multi-valued cell ends every entry with a newline and its type in parentheses. The seeded
     * type codes map as ContactsContract defines them: phone type 2 gives "Mobile", and type 0
     * with label "Boat" gives the label. "Yes" comes from the starred flag.
     */
    private static final String[] ANN_ROW = {"", "Ann Smith", "555 0101 (Mobile)\n555 0102 (Boat)\n",
            "ann@example.com (Home)\n", "1 Main St (Work)\n", "Acme", "Engineer", "ann_aim (AIM)\n",
            "Likes tea", "http://ann.example.com (Homepage)\n", "Yes"};

    /**
     * jxl's getCell takes the column first and the row second.
     */
    private static String[] cells(Sheet sheet, int row) {
        String[] cells = new String[11];
        for (int column = 0; column < 11; column++) {
            cells[column] = sheet.getCell(column, row).getContents();
        }
        return cells;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces; for example
     * "xAyA" split on "A" gives "x", "y", "" and a count of 2.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void exportsAllContactsToAnXlsSheetWithTheirDetailsAndPhoto() throws Exception {
        File file = exportAllToXls(temp.getRoot(), "contacts");

        Sheet sheet = Workbook.getWorkbook(file).getSheet("First Sheet");
        // One header row plus one row per seeded contact, because exportAllToXls checks select all
        // before exporting.
        assertEquals(3, sheet.getRows());
        int[] labels = {R.string.excel_label_image_text, R.string.excel_label_name_text,
                R.string.excel_label_phone_text, R.string.excel_label_emails_text,
                R.string.excel_label_address_text, R.string.excel_label_organization_text,
                R.string.excel_label_job_text, R.string.excel_label_chat_text, R.string.excel_label_notes_text,
                R.string.excel_label_website_text, R.string.excel_label_favorite_text};
        String[] headers = new String[11];
        for (int i = 0; i < 11; i++) {
            headers[i] = app().getString(labels[i]);
        }
        assertArrayEquals(headers, cells(sheet, 0));
        assertArrayEquals(ANN_ROW, cells(sheet, 1));
        // The second contact has only one phone, of type 3, which ContactsContract names Work. It
        // is not starred, so the last column reads "No".
        assertArrayEquals(new String[]{"", "Bob Jones", "555 0202 (Work)\n", "", "", "", "", "", "", "", "No"},
                cells(sheet, 2));
        // Only the first contact has a photo, so exactly one drawing is expected, anchored in that
        // contact's row at the image column.
        assertEquals(1, sheet.getNumberOfImages());
        assertEquals(1, (int) sheet.getDrawing(0).getRow());
        assertEquals(0, (int) sheet.getDrawing(0).getColumn());
        assertTrue(sheet.getDrawing(0).getImageData().length > 0);
    }

    /** A second export from the same screen, after a write error, writes each detail once. */
    @Test
    public void aSecondXlsExportAfterAWriteErrorHoldsEachDetailOnce() throws Exception {
        // The first export targets a folder that does not exist, so it ends in the error dialog.
        // That dialog is dismissed before a new export dialog is opened on the same screen.
        ExportExcelActivity activity = xlsScreenWithAllPicked();
        MaterialDialog dialog = openExportDialog(activity);
        folderField(dialog).setText(new File(temp.getRoot(), "missing").getPath());
        press(dialog, DialogAction.POSITIVE);
        press(waitForDialog(activity.getString(R.string.dialog_error_title)), DialogAction.POSITIVE);

        File file = export(activity, openExportDialog(activity), temp.getRoot(), "contacts", ".xls");

        // An exact match means details gathered by the failed run are not added again by the
        // second one. A repeated phone or email line would break the comparison.
        assertArrayEquals(ANN_ROW, cells(Workbook.getWorkbook(file).getSheet("First Sheet"), 1));
    }

    /** Slip 6.3: a stored folder that no longer exists is replaced by its nearest existing parent. */
    @Test
    public void xlsDialogFallsBackToTheNearestFolderThatStillExists() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        String gone = temp.getRoot().getPath() + "/gone/deeper";
        // Marks the first run as done and stores a folder two levels below the root that was never
        // created, so its nearest existing ancestor is the root itself.
        prefs.edit().putString("export_path_run_for_first_time", "true").putString("last_download_path", gone).commit();
        ExportExcelActivity activity = start(ExportExcelActivity.class);
        tap(contactList(activity).getChildAt(0));

        MaterialDialog dialog = openExportDialog(activity);

        assertEquals(temp.getRoot().getPath(), folderField(dialog).getText().toString());
        // The fallback folder is also written back into the preference.
        assertEquals(temp.getRoot().getPath(), prefs.getString("last_download_path", null));
    }

    @Test
    public void exportsThePickedContactsToOneVcfFile() throws Exception {
        // The new contact sorts after the seeded pair, so tapping rows 0 and 2 picks the first and
        // third contacts and leaves out the middle one.
        addContact("Cid Moss", false, row("phone_v2", "data1", "555 0303", "data2", 2));
        ExportVcfActivity activity = start(ExportVcfActivity.class);
        ListView list = contactList(activity);
        tap(list.getChildAt(0));
        tap(list.getChildAt(2));
        // An earlier export of the same name is replaced, not added to.
        Files.write(new File(temp.getRoot(), "cards.vcf").toPath(), "BEGIN:VCARD\r\nN:Old;Card;;;\r\nEND:VCARD\r\n".getBytes());

        File file = export(activity, openExportDialog(activity), temp.getRoot(), "cards", ".vcf");

        String vcf = text(file);
        // The old card planted in cards.vcf would make a third BEGIN line if the export appended
        // to the file instead of replacing it. Counting END lines with CRLF also checks the line
        // ending.
        assertEquals(2, count(vcf, "BEGIN:VCARD"));
        assertEquals(2, count(vcf, "END:VCARD\r\n"));
        assertTrue(vcf.contains("N:Smith;Ann;;;"));
        assertTrue(vcf.contains("N:Moss;Cid;;;"));
        assertFalse(vcf.contains("Jones"));
    }

    /** Slip 6.4: the folder picked for a vCard export is remembered for the next one. */
    @Test
    public void vcfExportOffersTheLastPickedFolderAgain() throws Exception {
        ExportVcfActivity activity = start(ExportVcfActivity.class);
        tap(contactList(activity).getChildAt(0));
        MaterialDialog dialog = openExportDialog(activity);
        // The field opens the folder chooser; its confirm button picks the folder it shows.
        folderField(dialog).performClick();
        // Idling runs the fragment transaction that shows the chooser, so findFragmentByTag can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        View chooser = activity.getFragmentManager().findFragmentByTag("hello").getView();
        String picked = ((TextView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder)).getText().toString();
        assertTrue(new File(picked).isDirectory());
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        assertEquals(picked, folderField(dialog).getText().toString());
        // Cancelling the dialog exports nothing, so the folder must already have been stored when
        // the chooser confirmed it.
        press(dialog, DialogAction.NEGATIVE);

        MaterialDialog again = openExportDialog(activity);

        assertEquals(picked, folderField(again).getText().toString());
        assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(app()).getString("last_download_path", null));
    }

    /** A folder picked after the screen turned with the chooser open is kept for the next export. */
    @Test
    public void vcfFolderPickedAfterTheScreenTurnsIsKept() throws Exception {
        // A controller, unlike FileJobs.start, can recreate the activity, which stands in for
        // turning the screen.
        ActivityController<ExportVcfActivity> screen = Robolectric.buildActivity(ExportVcfActivity.class).setup();
        tap(contactList(screen.get()).getChildAt(0));
        folderField(openExportDialog(screen.get())).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ExportVcfActivity turned = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        View chooser = turned.getFragmentManager().findFragmentByTag("hello").getView();
        String picked = ((TextView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder)).getText().toString();
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser was opened from the destroyed activity, yet after confirming, its fragment
        // is gone and the folder is saved.
        assertNull(turned.getFragmentManager().findFragmentByTag("hello"));
        assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(app()).getString("last_download_path", null));
    }

    /** Slips 6.5 and 6.6: select all takes every contact but not the total row, which ignores taps. */
    @Test
    public void vcfSelectAllTakesEveryContactAndTheTotalRowIgnoresTaps() throws Exception {
        ExportVcfActivity activity = start(ExportVcfActivity.class);
        ListView list = contactList(activity);
        CheckBox all = (CheckBox) activity.findViewById(R.id.activity_chooser_checkbox);

        all.performClick();
        // The list holds two contact rows and a total row at index 2, and select all checks only
        // the contacts.
        assertEquals(2, list.getCheckedItemCount());
        tap(list.getChildAt(2));
        assertEquals(2, list.getCheckedItemCount());
        assertFalse(list.isItemChecked(2));

        File file = export(activity, openExportDialog(activity), temp.getRoot(), "all", ".vcf");
        assertEquals(2, count(text(file), "BEGIN:VCARD"));

        all.performClick();
        assertEquals(0, list.getCheckedItemCount());
    }
}
