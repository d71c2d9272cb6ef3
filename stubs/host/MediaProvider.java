// A plain stand-in for the host's media provider (authority media), used by the start and the tests
// under Robolectric: the audio tables of the internal and external volumes, as far as
// RingtoneManager's ringtone list and Ringtone titles read them. Empty until something inserts.
package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class MediaProvider extends SqliteStandIn {

    public MediaProvider() {
        super("media", "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT NOT NULL,"
                + " title TEXT, title_key TEXT, is_ringtone INTEGER NOT NULL DEFAULT 0)");
    }

    /** content://media/<volume>/audio/media[/<id>]: the volume name, or an exception. */
    private static String volume(Uri uri, boolean item) {
        List<String> s = uri.getPathSegments();
        if (s.size() == (item ? 4 : 3) && s.get(1).equals("audio") && s.get(2).equals("media")) return s.get(0);
        throw unknown(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean item = uri.getPathSegments().size() == 4;
        String volume = volume(uri, item);
        String[] own = item ? new String[]{volume, uri.getLastPathSegment()} : new String[]{volume};
        return select("audio", projection, and(item ? "volume = ? AND _id = ?" : "volume = ?", selection),
                args(own, selectionArgs), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", volume(uri, false));
        if (!row.containsKey("title_key")) row.put("title_key", row.getAsString("title"));
        return add(uri, "audio", row);
    }
}
