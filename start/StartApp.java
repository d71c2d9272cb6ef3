/*
 * The start: Robolectric is the app's host here. Registers the host's stand-ins, puts two contacts
 * in the phone's contacts, launches ContactsActivity and prints what the main screen shows.
 * Run with: mvn test -Dtest=StartApp
 */
import android.support.v7.widget.RecyclerView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.ui.ContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        Host.addContact("Ann Smith", false, "555 0101");
        Host.addContact("Bob Jones", false, "555 0202");

        final ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Tabs: " + activity.tabHost.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + Host.texts(list.getChildAt(i)));
        }
    }
}
