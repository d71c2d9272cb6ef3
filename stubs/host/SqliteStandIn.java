// Shared base of the plain stand-ins for the host's providers (contacts, call_log, sms, media),
// used by the start and the tests under Robolectric: one in-memory SQLite database per provider.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class SqliteStandIn extends ContentProvider {

    SQLiteDatabase db;
    private final Uri root;
    private final String[] schema;

    SqliteStandIn(String authority, String... schema) {
        this.root = Uri.parse("content://" + authority);
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema) {
            db.execSQL(sql);
        }
        return true;
    }

    /** Runs a query with the caller's selection and sort passed through as given. */
    Cursor select(String table, String[] projection, String selection, String[] args, String sort) {
        Cursor c = db.query(table, projection, selection, args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), root);
        return c;
    }

    /** Inserts one row and returns its URI (the collection URI with the new row id). */
    Uri add(Uri uri, String table, ContentValues values) {
        long id = db.insertOrThrow(table, null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** The provider's own condition, then the caller's selection, if any, in parentheses. */
    static String and(String fixed, String selection) {
        if (selection == null || selection.isEmpty()) return fixed;
        if (fixed == null) return selection;
        return fixed + " AND (" + selection + ")";
    }

    /** The provider's own arguments first, as their placeholders come first in {@link #and}. */
    static String[] args(String[] fixed, String[] more) {
        if (more == null || more.length == 0) return fixed;
        if (fixed.length == 0) return more;
        String[] all = new String[fixed.length + more.length];
        System.arraycopy(fixed, 0, all, 0, fixed.length);
        System.arraycopy(more, 0, all, fixed.length, more.length);
        return all;
    }

    static IllegalArgumentException unknown(Uri uri) {
        return new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw unknown(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw unknown(uri);
    }
}
