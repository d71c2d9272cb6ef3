// A plain stand-in for the host's contacts provider (authority com.android.contacts), used by the
// start and the tests under Robolectric. One contact per raw contact (same _id), served from SQLite
// views so the app's selections and sort orders run as given.
package host;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class ContactsProvider extends SqliteStandIn {

    private static final String ITEM = "vnd.android.cursor.item/";
    private static final String NAME = ITEM + "name";
    private static final String PHONE = ITEM + "phone_v2";
    private static final String EMAIL = ITEM + "email_v2";
    private static final String POSTAL = ITEM + "postal-address_v2";
    private static final String ORGANIZATION = ITEM + "organization";
    private static final String NOTE = ITEM + "note";
    private static final String WEBSITE = ITEM + "website";
    private static final String PHOTO = ITEM + "photo";

    private static String dataColumns() {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= 15; i++) s.append(", d.data").append(i).append(" AS data").append(i);
        return s.toString();
    }

    /**
     * display_name is the data1 of the raw contact's earliest name row, and it stays null when
     * there is none. The real provider falls back to other rows, such as an email address or phone
     * number.
     */
    public ContactsProvider() {
        super("com.android.contacts",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                        + " account_name TEXT, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                        + " lookup TEXT NOT NULL UNIQUE)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                        + " data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,"
                        + " data14 TEXT, data15 BLOB)",
                "CREATE INDEX data_by_raw ON data (raw_contact_id, mimetype)",
                "CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " group_visible INTEGER NOT NULL DEFAULT 0)",
                "CREATE VIEW v_contacts_base AS SELECT r._id AS _id, r.lookup AS lookup,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "'"
                        + " ORDER BY n._id LIMIT 1) AS display_name,"
                        + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE + "')"
                        + " AS has_phone_number,"
                        + " r.starred AS starred,"
                        + " CASE WHEN EXISTS (SELECT 1 FROM data f WHERE f.raw_contact_id = r._id AND f.mimetype = '"
                        + PHOTO + "' AND f.data15 IS NOT NULL)"
                        + " THEN 'content://com.android.contacts/contacts/' || r._id || '/photo' END AS photo_thumb_uri,"
                        + " r.custom_ringtone AS custom_ringtone"
                        + " FROM raw_contacts r",
                "CREATE VIEW v_contacts AS SELECT _id, lookup, display_name, has_phone_number, starred,"
                        + " photo_thumb_uri, custom_ringtone, display_name COLLATE NOCASE AS sort_key FROM v_contacts_base",
                "CREATE VIEW v_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                        + " d.mimetype AS mimetype, d.is_super_primary AS is_super_primary" + dataColumns() + ","
                        + " c._id AS contact_id, c.lookup AS lookup, c.display_name AS display_name,"
                        + " c.has_phone_number AS has_phone_number, c.starred AS starred,"
                        + " c.photo_thumb_uri AS photo_thumb_uri, c.sort_key AS sort_key"
                        + " FROM data d JOIN v_contacts c ON c._id = d.raw_contact_id",
                "CREATE VIEW v_raw_contacts AS SELECT _id, _id AS contact_id, account_type, account_name, starred"
                        + " FROM raw_contacts");
    }

    /** The view a URI reads and the rows it is limited to. */
    private static final class Scope {
        final String view;
        final String where;
        final String[] args;

        Scope(String view, String where, String... args) {
            this.view = view;
            this.where = where;
            this.args = args;
        }

        /** The same rows as an id list, for writes through a view. */
        String ids(String selection) {
            String w = and(where, selection);
            return "_id IN (SELECT _id FROM " + view + (w == null ? "" : " WHERE " + w) + ")";
        }
    }

    private static Scope scope(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String first = n == 0 ? "" : s.get(0);
        if (n == 1) {
            switch (first) {
                case "contacts": return new Scope("v_contacts", null);
                case "data": return new Scope("v_data", null);
                case "raw_contacts": return new Scope("v_raw_contacts", null);
                case "groups": return new Scope("contact_groups", null);
            }
        } else if (n == 2 && first.equals("data")) {
            switch (s.get(1)) {
                case "phones": return new Scope("v_data", "mimetype = ?", PHONE);
                case "emails": return new Scope("v_data", "mimetype = ?", EMAIL);
            }
        } else if (n >= 3 && first.equals("contacts") && s.get(1).equals("lookup")) {
            String key = s.get(2);
            String rest = rest(s);
            if (rest == null) return new Scope("v_contacts", "lookup = ?", key);
            if (rest.equals("data")) return new Scope("v_data", "lookup = ?", key);
            if (rest.equals("photo")) return new Scope("v_data", "lookup = ? AND mimetype = ?", key, PHOTO);
        }
        // Any other path, including contacts/<id> and data/<id>, throws IllegalArgumentException
        // here, though the real provider serves those.
        throw unknown(uri);
    }

    /** The segment after contacts/lookup/<key>[/<id>], or null when there is none. */
    private static String rest(List<String> s) {
        int i = 3;
        if (s.size() > i && s.get(i).matches("\\d+")) i++;
        return s.size() > i ? s.get(i) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Scope sc = scope(uri);
        return select(sc.view, projection, and(sc.where, selection), args(sc.args, selectionArgs), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (String.valueOf(uri.getPath())) {
            case "/raw_contacts": {
                // Only account_type, account_name and starred are kept, and other given columns
                // such as custom_ringtone are dropped. The real provider stores them.
                ContentValues row = new ContentValues();
                row.put("account_type", values.getAsString("account_type"));
                row.put("account_name", values.getAsString("account_name"));
                Object starred = values.get("starred");
                row.put("starred", starred instanceof Boolean ? ((Boolean) starred ? 1 : 0)
                        : starred == null ? 0 : Integer.parseInt(starred.toString()));
                // The lookup key here is a random UUID, whereas the real provider derives it from
                // the raw contact's source id or name.
                row.put("lookup", UUID.randomUUID().toString());
                return add(uri, "raw_contacts", row);
            }
            case "/data":
                return add(uri, "data", values);
            case "/groups":
                return add(uri, "contact_groups", values);
        }
        throw unknown(uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Scope sc = scope(uri);
        // Only contacts URIs can be updated here, and data, raw_contacts and groups URIs throw
        // IllegalArgumentException. The real provider updates those rows.
        if (!sc.view.equals("v_contacts")) throw unknown(uri);
        int count = db.update("raw_contacts", values, sc.ids(selection), args(sc.args, selectionArgs));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Scope sc = scope(uri);
        String[] all = args(sc.args, selectionArgs);
        int count;
        if (sc.view.equals("v_contacts")) {
            db.beginTransaction();
            try {
                count = db.delete("raw_contacts", sc.ids(selection), all);
                db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else if (sc.view.equals("v_data")) {
            count = db.delete("data", sc.ids(selection), all);
        } else {
            throw unknown(uri);
        }
        if (count > 0) changed(uri);
        return count;
    }

    /**
     * contacts/as_vcard/<lookup>: the contact as a vCard; contacts/<id>/photo, contacts/<id>/display_photo
     * and contacts/lookup/<lookup>[/<id>]/photo|display_photo: the bytes of its photo row.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        if (n == 3 && s.get(0).equals("contacts") && s.get(1).equals("as_vcard")) {
            return file(vcard(s.get(2)));
        }
        String last = n == 0 ? "" : s.get(n - 1);
        // photo and display_photo both return the photo row's data15 bytes here. The real provider
        // serves display_photo as a separate full-size image, not the thumbnail blob.
        if (n >= 3 && s.get(0).equals("contacts") && (last.equals("photo") || last.equals("display_photo"))) {
            String column;
            String value;
            if (n == 3 && s.get(1).matches("\\d+")) {
                column = "contact_id";
                value = s.get(1);
            } else if (s.get(1).equals("lookup") && last.equals(rest(s))) {
                column = "lookup";
                value = s.get(2);
            } else {
                throw new FileNotFoundException(uri.toString());
            }
            try (Cursor c = db.query("v_data", new String[]{"data15"},
                    column + " = ? AND mimetype = ? AND data15 IS NOT NULL", new String[]{value, PHOTO},
                    null, null, "is_super_primary DESC, _id", "1")) {
                if (c.moveToFirst()) return file(c.getBlob(0));
            }
            throw new FileNotFoundException("No photo for " + uri);
        }
        throw new FileNotFoundException("Unknown URI " + uri);
    }

    /** Bytes behind a descriptor of a regular file, with their exact length declared. */
    private AssetFileDescriptor file(byte[] bytes) throws FileNotFoundException {
        try {
            File f = File.createTempFile("contacts", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bytes);
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            f.delete();
            return new AssetFileDescriptor(pfd, 0, bytes.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** A vCard 3.0 of the contact's stored rows, lines ending in CRLF. */
    private byte[] vcard(String lookup) throws FileNotFoundException {
        String name;
        try (Cursor c = db.query("v_contacts", new String[]{"display_name"}, "lookup = ?",
                new String[]{lookup}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No contact " + lookup);
            name = c.isNull(0) ? "" : c.getString(0).trim();
        }
        int cut = name.lastIndexOf(' ');
        StringBuilder v = new StringBuilder();
        line(v, "BEGIN:VCARD");
        line(v, "VERSION:3.0");
        // N is cut from the display name at its last space, so 'Ada King Lovelace' gives
        // N:Lovelace;Ada King;;;. The real exporter writes the stored given and family name
        // columns instead.
        line(v, "N:" + esc(cut < 0 ? "" : name.substring(cut + 1)) + ";" + esc(cut < 0 ? name : name.substring(0, cut)) + ";;;");
        line(v, "FN:" + esc(name));
        // Photo rows are never written into this vCard, though the real exporter includes a PHOTO
        // property.
        try (Cursor c = db.query("v_data", new String[]{"mimetype", "data1", "data2", "data4"}, "lookup = ?",
                new String[]{lookup}, null, null, "_id")) {
            while (c.moveToNext()) {
                String mime = c.getString(0);
                String value = c.getString(1);
                int type = c.getInt(2);
                if (mime.equals(ORGANIZATION)) {
                    if (value != null && !value.isEmpty()) line(v, "ORG:" + esc(value));
                    String title = c.getString(3);
                    if (title != null && !title.isEmpty()) line(v, "TITLE:" + esc(title));
                    continue;
                }
                if (value == null || value.isEmpty()) continue;
                switch (mime) {
                    case PHONE:
                        line(v, "TEL;TYPE=" + pick(type, "VOICE", "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER")
                                + ":" + esc(value));
                        break;
                    case EMAIL:
                        line(v, "EMAIL;TYPE=" + pick(type, "INTERNET", "HOME", "WORK") + ":" + esc(value));
                        break;
                    case POSTAL:
                        String t = pick(type, null, "HOME", "WORK");
                        line(v, "ADR" + (t == null ? "" : ";TYPE=" + t) + ":;;" + esc(value) + ";;;;");
                        break;
                    case NOTE:
                        line(v, "NOTE:" + esc(value));
                        break;
                    case WEBSITE:
                        line(v, "URL:" + value);
                        break;
                }
            }
        }
        line(v, "END:VCARD");
        return v.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** names[type - 1] for the types listed, otherwise the fallback. */
    private static String pick(int type, String fallback, String... names) {
        return type >= 1 && type <= names.length ? names[type - 1] : fallback;
    }

    private static void line(StringBuilder v, String text) {
        v.append(text).append("\r\n");
    }

    private static String esc(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }
}
