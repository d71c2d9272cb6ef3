package com.torrodex.contactsbookmanager.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import host.Host;

import static com.torrodex.contactsbookmanager.ui.Phonebook.latestDialog;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the export and import tests: seeding the contacts stand-in, driving lists and dialogs. */
final class FileJobs {

    static final String ITEM = "vnd.android.cursor.item/";

    private FileJobs() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A data row: mimetype ITEM + kind, then column/value pairs. */
    static ContentValues row(String kind, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.MIMETYPE, ITEM + kind);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof byte[]) {
                v.put((String) columnsAndValues[i], (byte[]) value);
            } else {
                v.put((String) columnsAndValues[i], String.valueOf(value));
            }
        }
        return v;
    }

    /** A contact with a name and these data rows (see row). */
    static void addContact(String name, boolean starred, ContentValues... rows) {
        Host.addContact(name, starred, Arrays.asList(rows));
    }

    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Ann: every kind of detail, starred, with a photo; Bob: one work phone. */
    static void addAnnAndBob() throws Exception {
        addContact("Ann Smith", true,
                row("phone_v2", "data1", "555 0101", "data2", 2),
                row("phone_v2", "data1", "555 0102", "data2", 0, "data3", "Boat"),
                row("email_v2", "data1", "ann@example.com", "data2", 1),
                row("postal-address_v2", "data1", "1 Main St", "data2", 2),
                row("organization", "data1", "Acme", "data4", "Engineer"),
                row("im", "data1", "ann_aim", "data5", 0),
                row("note", "data1", "Likes tea"),
                row("website", "data1", "http://ann.example.com", "data2", 1),
                row("photo", "data15", png()));
        addContact("Bob Jones", false, row("phone_v2", "data1", "555 0202", "data2", 3));
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
    }

    /** The contacts list of an export screen, once its rows are shown. */
    static ListView contactList(Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The file rows of an import screen, once the scan has ended. */
    static RecyclerView fileList(Activity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The row of the file list showing this file name, or null. */
    static View fileRow(RecyclerView list, String fileName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.current_file_name);
            if (name != null && name.getText().toString().equals(fileName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String title(MaterialDialog dialog) {
        return dialog.getTitleView().getText().toString();
    }

    /** Waits for the latest dialog to be a shown one with this title, and returns it. */
    static MaterialDialog waitForDialog(final String title) throws Exception {
        Host.waitFor(() -> latestDialog() != null && latestDialog().isShowing() && title.equals(title(latestDialog())));
        return latestDialog();
    }

    static void press(MaterialDialog dialog, DialogAction button) {
        dialog.getActionButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item of a list dialog showing this text. */
    static void chooseItem(MaterialDialog dialog, String text) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                Phonebook.clickItem(dialog, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** A finger tap on the middle of the view, delivered through its window as the touch screen does. */
    static void tap(View view) {
        Phonebook.idle(Duration.ofMillis(100)); // the pending layout frame, as on a screen
        Phonebook.tap(view, Duration.ofSeconds(1));
    }

    /** Opens the export dialog (action_done) of an export screen with some rows picked. */
    static MaterialDialog openExportDialog(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        return waitForDialog(activity.getString(R.string.dialog_export_to_text));
    }

    static TextView folderField(MaterialDialog dialog) {
        return (TextView) dialog.getCustomView().findViewById(R.id.file_path_chooser);
    }

    /** Fills the export dialog as the folder chooser and the keyboard do, exports, and waits for the result. */
    static File export(Activity activity, MaterialDialog dialog, File folder, String name, String suffix)
            throws Exception {
        folderField(dialog).setText(folder.getPath());
        ((TextView) dialog.getCustomView().findViewById(R.id.file_name_field)).setText(name);
        press(dialog, DialogAction.POSITIVE);
        waitForDialog(activity.getString(R.string.dialog_export_result_title));
        return new File(folder, name + suffix);
    }

    /** Opens the Excel export screen with every contact picked. */
    static ExportExcelActivity xlsScreenWithAllPicked() throws Exception {
        ExportExcelActivity activity = start(ExportExcelActivity.class);
        contactList(activity);
        activity.findViewById(R.id.activity_chooser_checkbox).performClick();
        return activity;
    }

    /** Exports every contact to an .xls file through the Excel export screen. */
    static File exportAllToXls(File folder, String name) throws Exception {
        ExportExcelActivity activity = xlsScreenWithAllPicked();
        return export(activity, openExportDialog(activity), folder, name, ".xls");
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
