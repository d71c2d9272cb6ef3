// A plain stand-in for the host's SMS provider (authority sms, content://sms), used by the start and
// the tests under Robolectric.
package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SmsProvider extends SqliteStandIn {

    public SmsProvider() {
        super("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
                + " date INTEGER, type INTEGER)");
    }

    private static Uri all(Uri uri) {
        if (!uri.getPathSegments().isEmpty()) throw unknown(uri);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        all(uri);
        return select("sms", projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return add(all(uri), "sms", values);
    }
}
