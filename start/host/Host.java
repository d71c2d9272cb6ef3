/*
 * The host's part, for the start and the tests: Robolectric stands for the phone, so the stand-in
 * providers under stubs/host are registered for the phone's authorities, and the runtime
 * permissions are granted as a user grants them. Also what the start and the tests share:
 * contacts put in the phone's contacts, and the texts a view shows.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static void install() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every sound on the phone can be played.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
    }

    /**
     * Lets the loads and tasks still running on background threads end, and their results reach
     * their screens, before a test ends: a result arriving after the host is reset would reach
     * the next test.
     */
    public static void settle() throws Exception {
        Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = loaders.getActiveCount() + loaders.getQueue().size()
                    + tasks.getActiveCount() + tasks.getQueue().size() > 0;
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, while loaders work on their own threads, until the condition holds (5 s at most). */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * A contact with its phones given as "number" (mobile), "type|number", or "0|label|number" for a
     * custom label; returns its raw contact (= contact) id.
     */
    public static long addContact(String name, boolean starred, String... phones) {
        List<ContentValues> rows = new ArrayList<>();
        for (String phone : phones) {
            String[] p = phone.split("\\|");
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.TYPE, p.length > 1 ? Integer.parseInt(p[0]) : Phone.TYPE_MOBILE);
            row.put(Phone.LABEL, p.length > 2 ? p[1] : null);
            row.put(Phone.NUMBER, p[p.length - 1]);
            rows.add(row);
        }
        return addContact(name, starred, rows);
    }

    /**
     * A contact with its name and these data rows (each with its mimetype), put in one batch as the
     * phone's apps do; returns its raw contact (= contact) id.
     */
    public static long addContact(String name, boolean starred, List<ContentValues> rows) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.STARRED, starred ? 1 : 0).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (ContentValues row : rows) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(row).build());
        }
        try {
            return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (RemoteException | OperationApplicationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of a view's TextViews, joined with " | ". */
    public static String texts(View view) {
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
}
