package com.torrodex.contactsbookmanager.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the list tests: seeds the contacts stand-in, reads it back, taps views as a finger does. */
final class Phonebook {

    private Phonebook() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact with its phones given as "type|number", or "0|label|number" for a custom label. */
    static void add(String name, boolean starred, String... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.STARRED, starred ? 1 : 0).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String phone : phones) {
            String[] p = phone.split("\\|");
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Integer.parseInt(p[0]))
                    .withValue(Phone.LABEL, p.length > 2 ? p[1] : null)
                    .withValue(Phone.NUMBER, p[p.length - 1]).build());
        }
        resolver().applyBatch(ContactsContract.AUTHORITY, ops);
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

    /** A stored contact's column value, found by name. */
    static String column(String name, String column) {
        try (Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{column},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The texts of a row joined by " | ", with " *" when its star icon shows. */
    static String row(View view) {
        View star = view.findViewById(R.id.favorite_status_icon);
        return texts(view) + (star != null && star.getVisibility() == View.VISIBLE ? " *" : "");
    }

    static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(row(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A finger tap at the middle of the view, sent to its window as touch events. */
    static void tap(View view) {
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        window.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The items of the latest list dialog. */
    static List<String> items() {
        return rows(dialog().getListView());
    }

    /** Taps item i of the latest list dialog. */
    static void pick(int i) {
        ListView list = dialog().getListView();
        tap(list.getChildAt(i));
    }
}
