/*
 * Robolectric tests of the all-contacts page of ContactsActivity. Contacts are put in through
 * Host, the activity is started, and the test waits until the RecyclerView rows, read back as
 * text, match what is expected. Each test then drives the page: search, the add button, row taps,
 * the long-press menu, the call and text buttons and the permission dialogs. It checks the intents
 * started, the dialogs shown and the stored contacts through the Phonebook helpers. seed (where
 * needed) and start must run before shows or rowOf, since start sets activity, page and list.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import host.Host;

import static com.torrodex.contactsbookmanager.ui.Phonebook.column;
import static com.torrodex.contactsbookmanager.ui.Phonebook.dialog;
import static com.torrodex.contactsbookmanager.ui.Phonebook.items;
import static com.torrodex.contactsbookmanager.ui.Phonebook.pick;
import static com.torrodex.contactsbookmanager.ui.Phonebook.rowsWithStars;
import static com.torrodex.contactsbookmanager.ui.Phonebook.stored;
import static host.Host.addContact;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllContactsFragmentTest {

    /**
     * Expected row text: the name, the first number's type label and the number, plus " *" when
     * the contact is starred. A custom label such as Boat is shown as given.
     */
    private static final String ANN = "Ann Smith | Mobile: 555 0101";
    private static final String BOB = "Bob Jones | Boat: 555 0202 *";

    private ContactsActivity activity;
    private AllContactsFragment page;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.install();
    }

    /** Ann: mobile + home; Bob (starred): custom label "Boat" + work. */
    private void seed() throws Exception {
        // Only each contact's first number appears in its row. The second numbers (555 0109, 555
        // 0203) let the search and the number chooser tell the first number from later ones.
        addContact("Ann Smith", false, "2|555 0101", "1|555 0109");
        addContact("Bob Jones", true, "0|Boat|555 0202", "3|555 0203");
    }

    private void start() {
        // setup runs the activity through create, start and resume, so the page's view exists. If
        // several AllContactsFragment instances are attached, the last one found is used.
        activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AllContactsFragment) {
                page = (AllContactsFragment) f;
            }
        }
        list = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
    }

    /** Waits until the list shows exactly these rows. */
    private void shows(String... expected) throws Exception {
        final List<String> want = Arrays.asList(expected);
        try {
            // The adapter is null while the contacts load, so rows are compared only once it is
            // set.
            Host.waitFor(() -> list.getAdapter() != null && rowsWithStars(list).equals(want));
        } catch (AssertionError e) {
            // If waiting ends without a match, this assertion fails again but prints the expected
            // and actual rows.
            assertEquals(want, rowsWithStars(list));
        }
    }

    private View rowOf(String name) {
        // Only children currently laid out are searched, and the match is on the start of the row
        // text, so a first name is enough.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phonebook.row(list.getChildAt(i)).startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rowsWithStars(list));
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The actions of every activity started since the last look. */
    private List<String> allStarted() {
        List<String> actions = new java.util.ArrayList<>();
        // Empties the queue of started activities. Explicit intents are listed by target class and
        // implicit ones by action.
        for (Intent i = started(); i != null; i = started()) {
            actions.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return actions;
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void listsNamedContactsWithPhonesShowingFirstNumberLabelStarAndTotal() throws Exception {
        seed();
        // Cid has no number and stays out of the list, and Dee's type 19 shows with the generic
        // label Phone. The total counts only the listed rows.
        addContact("Cid NoPhone", true);
        addContact("Dee Other", false, "19|555 0404");
        start();

        shows(ANN, BOB, "Dee Other | Phone: 555 0404", "Total contacts: 3");
    }

    @Test
    public void searchNarrowsRowsByNameOrFirstNumberOnly() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");
        SearchView search = Phonebook.find(activity.getWindow().getDecorView(), SearchView.class);

        // Matching ignores case.
        search.setQuery("SMI", false);
        shows(ANN, "Total contacts: 1");
        search.setQuery("0202", false);
        shows(BOB, "Total contacts: 1");
        search.setQuery("0109", false); // Ann's second number
        // Search covers only the name and the first number, so Ann's second number finds nothing.
        // A single message then replaces both the rows and the total.
        shows("No contacts found");
        search.setQuery("", false);
        shows(ANN, BOB, "Total contacts: 2");
    }

    @Test
    public void fabStartsInsertForResultAndOnlyASavedResultReloads() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");

        ShadowActivity.IntentForResult insert = insert();
        assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.intent.getData());
        assertTrue(insert.intent.getBooleanExtra("finishActivityOnSaveCompleted", false));
        // A support fragment's request code sits in the low 16 bits, with the fragment's index
        // above them, so 0 is the page's own code.
        assertEquals(0, insert.requestCode & 0xffff);

        RecyclerView.Adapter shown = list.getAdapter();
        shadowOf(activity).receiveResult(insert.intent, Activity.RESULT_CANCELED, null);
        Phonebook.idle();
        // A cancelled insert leaves the same adapter object in place, so nothing was queried
        // again.
        assertSame(shown, list.getAdapter());

        // This result answers the request from a fresh click.
        shadowOf(activity).receiveResult(insert().intent, Activity.RESULT_OK, null);
        assertNull(list.getAdapter()); // the contacts are queried again
        shows(ANN, BOB, "Total contacts: 2");
    }

    private ShadowActivity.IntentForResult insert() {
        page.getView().findViewById(R.id.fab).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void tapOnARowOpensDetailsWithThatContact() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");

        rowOf("Bob").performClick();
        Intent details = started();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The parcelable carries the provider's lookup key and every number in order, not just the
        // first number shown in the row.
        Contact contact = details.getParcelableExtra("contact_details");
        assertEquals("Bob Jones", contact.getName());
        assertEquals(column("Bob Jones", "lookup"), contact.getLookupKey());
        assertEquals(Arrays.asList("555 0202", "555 0203"), contact.getPhoneNumbers());
    }

    @Test
    public void longPressEditStartsTheEditorOnTheLookupUri() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");

        rowOf("Ann").performLongClick();
        // Menu position 1 is Edit, and pick chooses by index.
        assertEquals("Edit", items().get(1));
        pick(1);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The editor's target is the lookup URI built from this contact's _id and lookup columns
        // in the provider.
        assertEquals(ContactsContract.Contacts.getLookupUri(Long.parseLong(column("Ann Smith", "_id")),
                column("Ann Smith", "lookup")), edit.getData());
        assertTrue(edit.getBooleanExtra("finishActivityOnSaveCompleted", false));
    }

    @Test
    public void longPressMenuStarsOrUnstarsAndTheListFollowsTheProvider() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");

        rowOf("Ann").performLongClick();
        assertEquals(Arrays.asList("Details", "Edit", "Add to favorites", "Delete"), items());
        // Position 2 toggles the star. stored lists the provider's contacts with " *" for starred
        // ones, so the change reaches the provider, and the list then follows it.
        pick(2);
        assertEquals(Arrays.asList("Ann Smith *", "Bob Jones *"), stored());
        shows(ANN + " *", BOB, "Total contacts: 2");

        rowOf("Bob").performLongClick();
        // For a starred contact the same position reads Remove from favorites, and unstarring
        // keeps the custom label Boat.
        assertEquals("Remove from favorites", items().get(2));
        pick(2);
        assertEquals(Arrays.asList("Ann Smith *", "Bob Jones"), stored());
        shows(ANN + " *", "Bob Jones | Boat: 555 0202", "Total contacts: 2");
    }

    @Test
    public void longPressDeleteAsksAndOnlyAConfirmedDeleteRemovesTheContact() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");

        rowOf("Ann").performLongClick();
        pick(3);
        // Cancelling leaves the provider unchanged.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(Arrays.asList("Ann Smith", "Bob Jones *"), stored());

        rowOf("Ann").performLongClick();
        pick(3);
        // The confirmation dialog is titled with the contact's name.
        assertEquals("Ann Smith", dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Phonebook.layOut(list); // the next frame, before the list reloads
        // The row leaves the list at once, before the reload from the provider, and the total
        // already reads 1.
        assertEquals(Arrays.asList(BOB, "Total contacts: 1"), rowsWithStars(list));
        assertEquals(Arrays.asList("Bob Jones *"), stored());
        shows(BOB, "Total contacts: 1");

        rowOf("Bob").performLongClick();
        pick(3);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the last contact leaves the empty view showing.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.all_contacts_empty_view).getVisibility());
    }

    @Test
    public void callAndTextUseTheOnlyNumberOrTheOnePickedAndCallingNeedsThePermission() throws Exception {
        seed();
        start();
        shows(ANN, BOB, "Total contacts: 2");

        // Cy is added after start, and the wait below shows that the list picks up the change in
        // the provider.
        addContact("Cy Solo", false, "2|555 0303");
        shows(ANN, BOB, "Cy Solo | Mobile: 555 0303", "Total contacts: 3");
        // With one number, call_button starts ACTION_CALL on tel: and email_button starts
        // ACTION_VIEW on sms:, both straight away with that number.
        rowOf("Cy").findViewById(R.id.call_button).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555 0303", call.getData().toString());
        rowOf("Cy").findViewById(R.id.email_button).performClick();
        Intent text = started();
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("sms:555 0303", text.getData().toString());

        rowOf("Bob").findViewById(R.id.call_button).performClick();
        // With two numbers, a chooser lists them in order, and index 1 picks the second.
        assertEquals(Arrays.asList("555 0202", "555 0203"), items());
        pick(1);
        assertEquals("tel:555 0203", started().getData().toString());
        rowOf("Bob").findViewById(R.id.email_button).performClick();
        pick(1);
        assertEquals("sms:555 0203", started().getData().toString());

        // Without CALL_PHONE the call button starts no call and requests the permission instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        rowOf("Cy").findViewById(R.id.call_button).performClick();
        assertFalse(allStarted().contains(Intent.ACTION_CALL));
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withoutReadContactsThePageAsksAndAfterADenialOffersAGrantButton() throws Exception {
        seed();
        // READ_CONTACTS is denied before start, so the page asks at once through a dialog whose
        // content is the request text.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        start();
        String request = activity.getString(R.string.permission_read_contacts_request);

        assertEquals(request, dialog().getContentView().getText().toString());
        // The neutral button requests READ_CONTACTS, and nothing is loaded meanwhile.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        assertNull(list.getAdapter());

        // A denial brings a toast and turns the empty view into the request text plus a Grant
        // permission button.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        TextView empty = (TextView) page.getView().findViewById(R.id.all_contacts_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(request, empty.getText().toString());
        Button grant = (Button) page.getView().findViewById(R.id.all_contacts_reload_button);
        assertEquals(View.VISIBLE, grant.getVisibility());
        assertEquals("Grant permission", grant.getText().toString());
        // Tapping Grant permission makes a new request object with the same request code.
        grant.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertEquals(asked.requestCode, again.requestCode);

        // the bulk delete screen is not opened either: the same request dialog shows
        allStarted();
        shadowOf(activity).clickMenuItem(R.id.menu_remove_contacts);
        assertFalse(allStarted().contains(DeleteContactsActivity.class.getName()));
        assertEquals(request, dialog().getContentView().getText().toString());
    }
}
