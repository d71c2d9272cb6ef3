package com.torrodex.contactsbookmanager.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the screen tests: data rows and groups in the contacts stand-in (contacts themselves come from
 * {@link Host#addContact}), reading it back, reading lists and dialogs, and taps as a finger does.
 */
final class Phonebook {

    static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    static final String MEMBER = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;

    /** How long the list tests let the main looper run around a tap and before reading a dialog. */
    private static final Duration IDLE = Duration.ofMillis(600);

    private Phonebook() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A data row of a stored contact. */
    static void data(long rawId, String mimetype, Object data1, Integer data2, String data3) {
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", rawId);
        row.put("mimetype", mimetype);
        row.put("data1", String.valueOf(data1));
        row.put("data2", data2);
        row.put("data3", data3);
        resolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    static long group(String title, boolean visible) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("group_visible", visible ? 1 : 0);
        return Long.parseLong(resolver().insert(ContactsContract.Groups.CONTENT_URI, row).getLastPathSegment());
    }

    /** The stored contacts as "name" or "name *" when starred, by name. */
    static List<String> stored() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED},
                null, null, ContactsContract.Contacts.DISPLAY_NAME)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + (c.getInt(1) > 0 ? " *" : ""));
            }
        }
        return rows;
    }

    /** A stored contact's column value, found by name; null when there is no such contact. */
    static String column(String name, String column) {
        return column(ContactsContract.Contacts.DISPLAY_NAME + "=?", name, column, null);
    }

    /** One column of the contact with this id as the stand-in holds it; "missing" when there is no such contact. */
    static String column(long id, String column) {
        return column("_id = ?", "" + id, column, "missing");
    }

    private static String column(String selection, String arg, String column, String missing) {
        try (Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{column},
                selection, new String[]{arg}, null)) {
            return c.moveToFirst() ? c.getString(0) : missing;
        }
    }

    static int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** The texts of a row joined by " | ", with " *" when its star icon shows. */
    static String row(View view) {
        View star = view.findViewById(R.id.favorite_status_icon);
        return Host.texts(view) + (star != null && star.getVisibility() == View.VISIBLE ? " *" : "");
    }

    /** The texts of each row a list shows. */
    static List<String> rows(ViewGroup list) {
        return rows(list, Host::texts);
    }

    /** The texts of each row a list shows, with " *" after those whose star icon shows. */
    static List<String> rowsWithStars(ViewGroup list) {
        return rows(list, Phonebook::row);
    }

    /** Lays the view out now at its size, as the next frame does, without running the main looper. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static List<String> rows(ViewGroup list, Function<View, String> row) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(row.apply(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Puts a job at the head of the background tasks' queue that waits, for 20 s at most, until the
     * returned latch is counted down, so that the tasks a screen starts meanwhile wait behind it.
     */
    static CountDownLatch holdBackgroundTasks() {
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return hold;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        idle(IDLE);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The list tests' tap: the main looper runs 600 ms before the tap and 600 ms after it. */
    static void tap(View view) {
        idle();
        tap(view, IDLE);
    }

    /** A finger tap at the middle of the view, sent to its window as touch events; then the main looper runs so long. */
    static void tap(View view, Duration after) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        window.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle(after);
    }

    /** The latest dialog, as it is now. */
    static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog, once the main looper has run 600 ms. */
    static MaterialDialog dialog() {
        idle();
        return latestDialog();
    }

    /** The items of the latest list dialog. */
    static List<String> items() {
        return rows(dialog().getListView());
    }

    /** Taps item i of the latest list dialog. */
    static void pick(int i) {
        tap(dialog().getListView().getChildAt(i));
    }

    /** Picks item i of a list dialog once its list is laid out, as a tap on its row does, and lets the pick run. */
    static void clickItem(MaterialDialog dialog, int i) {
        ListView list = dialog.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
