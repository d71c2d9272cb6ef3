package com.torrodex.contactsbookmanager.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Seeds the contacts stand-in and reads what the screens show: shared by the favourites, groups and details tests. */
final class FavPhonebook {

    static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    static final String MEMBER = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;

    private FavPhonebook() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact with a name and mobile numbers; returns its raw contact (= contact) id. */
    static long contact(String name, boolean starred, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.put("starred", starred ? 1 : 0);
        long id = Long.parseLong(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        data(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null, null);
        for (String number : numbers) {
            data(id, PHONE, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        }
        return id;
    }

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

    /** One column of the contact with this id as the stand-in holds it. */
    static String column(long id, String column) {
        try (Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{column},
                "_id = ?", new String[]{"" + id}, null)) {
            return c.moveToFirst() ? c.getString(0) : "missing";
        }
    }

    static int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** The texts of a view's TextViews, joined with " | ". */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    /** The texts of each row a list shows. */
    static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** A user's tap on the middle of a view: touch down and up dispatched through the window's views. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks an item of the latest list dialog, as a tap on its row does. */
    static void pickInLatestDialog(int position) {
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position), position, position);
    }
}
