// A plain stand-in for the host's call log provider (authority call_log, content://call_log/calls),
// used by the start and the tests under Robolectric.
package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class CallLogProvider extends SqliteStandIn {

    public CallLogProvider() {
        super("call_log", "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
    }

    private static Uri calls(Uri uri) {
        if (!uri.getPathSegments().equals(List.of("calls"))) throw unknown(uri);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        calls(uri);
        return select("calls", projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return add(calls(uri), "calls", values);
    }
}
