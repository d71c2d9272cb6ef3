/*
 * Covers the Favorites tab of ContactsActivity and the ContactChooserActivity it launches to star
 * or unstar contacts. Contacts are seeded with Host.addContact (name, starred flag, phone
 * numbers). Each test checks the visible row texts, in the form "name | label: number" followed by
 * a "Total contacts" row, and the stored starred column read through Phonebook.column. Started
 * activities are not really launched: the test pops the recorded Intent from the shadow activity
 * and builds the chooser itself from that Intent. openFavorites must run before waitForRows or
 * toolbar, since both rely on the fields it sets.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static com.torrodex.contactsbookmanager.ui.Phonebook.column;
import static com.torrodex.contactsbookmanager.ui.Phonebook.rows;
import static host.Host.addContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /**
     * Set by openFavorites and null until it runs.
     */
    private ContactsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.install();
    }

    /** Opens the app on the Favorites tab and waits until the page has loaded. */
    private void openFavorites() throws Exception {
        // setup() takes the activity through create, start and resume. Child 1 of the tab host is
        // the Favorites tab.
        activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        activity.tabHost.getChildAt(1).performClick();
        list = (RecyclerView) activity.findViewById(R.id.favorites_recycler_view);
        final View empty = activity.findViewById(R.id.favorites_empty_view);
        // The page can finish loading either with rows or with its empty view, so either one ends
        // the wait.
        Host.waitFor(() -> list.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE);
    }

    /**
     * If the wait times out, the comparison is repeated with assertEquals, so a failure shows the
     * expected and actual lists rather than only the timeout.
     */
    private void waitForRows(String... expected) throws Exception {
        final List<String> want = Arrays.asList(expected);
        try {
            Host.waitFor(() -> rows(list).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, rows(list));
        }
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.app_bar);
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void listsStarredContactsWithAPhoneAndSearchNarrowsByNameOrNumber() throws Exception {
        // Three contacts are starred, one of them without a phone, and one is unstarred. Only the
        // starred contacts with a phone are expected, each with its first number. The contact
        // added second is listed first, so rows are ordered by name, not by insertion.
        addContact("Bob Jones", true, "555 0202");
        addContact("Ann Smith", true, "555 0101", "555 0109");
        addContact("Carl Berg", false, "555 0303");
        addContact("Dora Phoneless", true);
        openFavorites();
        waitForRows("Ann Smith | Mobile: 555 0101", "Bob Jones | Mobile: 555 0202", "Total contacts: 2");

        SearchView search = (SearchView) toolbar().getMenu().findItem(R.id.menu_search).getActionView();
        // setQuery with submit false still filters as the text changes. A lower-case query matches
        // a capitalised name, and a run of digits matches a number.
        search.setQuery("bob", false);
        waitForRows("Bob Jones | Mobile: 555 0202", "Total contacts: 1");
        search.setQuery("0101", false);
        waitForRows("Ann Smith | Mobile: 555 0101", "Total contacts: 1");
        search.setQuery("", false);
        waitForRows("Ann Smith | Mobile: 555 0101", "Bob Jones | Mobile: 555 0202", "Total contacts: 2");
    }

    @Test
    public void withoutFavouritesShowsTheEmptyViewAndHidesTheMenu() throws Exception {
        addContact("Carl Berg", false, "555 0303");
        openFavorites();
        // An extra idle lets the toolbar menu be rebuilt before its items are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorites_empty_view).getVisibility());
        assertEquals(0, list.getChildCount());
        // With no favourites, both the remove entry and the search entry are left out of the menu.
        assertNull(toolbar().getMenu().findItem(R.id.menu_remove_favorites));
        assertNull(toolbar().getMenu().findItem(R.id.menu_search));
    }

    @Test
    public void longPressUnstarsOnlyThatOneOfTwoSameNamedContactsAndATapDuringAReloadIsSafe() throws Exception {
        // Two starred contacts share a name but have different numbers. The ids returned by
        // addContact are what the starred checks compare against.
        long ann = addContact("Ann Smith", true, "555 0101");
        long twin = addContact("Ann Smith", true, "555 0199");
        openFavorites();
        waitForRows("Ann Smith | Mobile: 555 0101", "Ann Smith | Mobile: 555 0199", "Total contacts: 2");

        list.getChildAt(0).performLongClick();
        // Item 0 of the long-press menu unstars. Only the pressed contact changes, which shows the
        // action goes by id and not by name.
        Phonebook.clickItem(Phonebook.latestDialog(), 0);
        waitForRows("Ann Smith | Mobile: 555 0199", "Total contacts: 1");
        assertEquals("0", column(ann, "starred"));
        assertEquals("1", column(twin, "starred"));

        // A change to the contacts reloads the list; a tap may come between any two steps of it.
        addContact("Bob Jones", true, "555 0202");
        // Up to 1000 rounds each run one main-looper task and tap the first row between tasks,
        // with a short sleep so background loading can move on. The loop stops once the rows
        // match, and any exception from a tap fails the test.
        List<String> want = Arrays.asList("Ann Smith | Mobile: 555 0199", "Bob Jones | Mobile: 555 0202", "Total contacts: 2");
        for (int i = 0; i < 1000 && !rows(list).equals(want); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            if (list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
            }
            Thread.sleep(5);
        }
        assertEquals(want, rows(list));
    }

    @Test
    public void callTextAndRowButtonsStartTheirIntents() throws Exception {
        addContact("Ann Smith", true, "555 0101");
        openFavorites();
        waitForRows("Ann Smith | Mobile: 555 0101", "Total contacts: 1");
        View row = list.getChildAt(0);

        row.findViewById(R.id.call_button).performClick();
        // getNextStartedActivity removes and returns the recorded Intents in order, so each
        // button's Intent is read right after its click.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI exactly as stored, with the space kept.
        assertEquals("tel:555 0101", call.getDataString());

        // email_button starts a VIEW Intent with an sms: URI for the same number.
        row.findViewById(R.id.email_button).performClick();
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("sms:555 0101", text.getDataString());

        // A tap on the row body opens DetailsActivity with the contact as a Parcelable extra under
        // "contact_details".
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Ann Smith", ((Contact) details.getParcelableExtra("contact_details")).getName());
    }

    /** Runs the chooser with the Intent the Favorites page sent, taps the named rows and presses done. */
    private ContactChooserActivity choose(Intent intent, List<String> expectedRows, int... picks) throws Exception {
        ContactChooserActivity chooser = Robolectric.buildActivity(ContactChooserActivity.class, intent).setup().get();
        final ListView rows = (ListView) chooser.findViewById(android.R.id.list);
        Host.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == expectedRows.size());
        assertEquals(expectedRows, rows(rows));
        for (int pick : picks) {
            Phonebook.tap(rows.getChildAt(pick), Duration.ofSeconds(1));
        }
        // The total row, tapped as a user does (slip 6.6): no exception, nothing more selected.
        Phonebook.tap(rows.getChildAt(rows.getChildCount() - 1), Duration.ofSeconds(1));
        assertEquals(picks.length, rows.getCheckedItemCount());

        shadowOf(chooser).clickMenuItem(R.id.action_done);
        Host.waitFor(chooser::isFinishing);
        return chooser;
    }

    @Test
    public void fabOpensTheChooserOfUnstarredContactsWhichStarsThePickedOnes() throws Exception {
        long ann = addContact("Ann Smith", true, "555 0101");
        long carl = addContact("Carl Berg", false, "555 0303");
        long eve = addContact("Eve Adams", false, "555 0505");
        openFavorites();

        ((View) list.getParent()).findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactChooserActivity.class.getName(), intent.getComponent().getClassName());
        // favorite_action 0 opens the chooser in add mode, and the remove test below expects 1.
        // The -1 passed here is only the fallback if the extra is missing.
        assertEquals(0, intent.getIntExtra("favorite_action", -1));

        ContactChooserActivity chooser = choose(intent, Arrays.asList("Carl Berg | Mobile: 555 0303",
                "Eve Adams | Mobile: 555 0505", "Total contacts: 2"), 0);
        assertEquals("Add to favorites", chooser.getSupportActionBar().getTitle());
        // Picking row 0 stars only that contact. The unpicked contact stays 0 and the already
        // starred one stays 1.
        assertEquals("1", column(carl, "starred"));
        assertEquals("0", column(eve, "starred"));
        assertEquals("1", column(ann, "starred"));
        // Back on Favorites, the list reloads by itself to include the newly starred contact.
        waitForRows("Ann Smith | Mobile: 555 0101", "Carl Berg | Mobile: 555 0303", "Total contacts: 2");
    }

    @Test
    public void theChooserStarsOnlyThePickedOneOfTwoSameNamedContacts() throws Exception {
        // Both same-named contacts are listed with their own numbers, and picking row 0 stars only
        // the one whose number that row shows.
        long carl = addContact("Carl Berg", false, "555 0303");
        long twin = addContact("Carl Berg", false, "555 0304");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactChooserActivity.class)
                .putExtra("favorite_action", 0);
        choose(intent, Arrays.asList("Carl Berg | Mobile: 555 0303", "Carl Berg | Mobile: 555 0304",
                "Total contacts: 2"), 0);
        assertEquals("1", column(carl, "starred"));
        assertEquals("0", column(twin, "starred"));
    }

    @Test
    public void theChooserKeepsItsRowsOnRotationAndWhenTheContactsChange() throws Exception {
        addContact("Carl Berg", false, "555 0303");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactChooserActivity.class)
                .putExtra("favorite_action", 0);
        // A controller is kept so the chooser can be recreated as on rotation, after which its
        // rows must reload to the same list.
        ActivityController<ContactChooserActivity> chooser = Robolectric.buildActivity(ContactChooserActivity.class, intent).setup();
        List<String> one = Arrays.asList("Carl Berg | Mobile: 555 0303", "Total contacts: 1");
        Host.waitFor(() -> rows((ListView) chooser.get().findViewById(android.R.id.list)).equals(one));
        chooser.recreate();
        Host.waitFor(() -> rows((ListView) chooser.get().findViewById(android.R.id.list)).equals(one));

        // A contact added while the chooser is open must appear without restarting it.
        addContact("Eve Adams", false, "555 0505");
        List<String> two = Arrays.asList("Carl Berg | Mobile: 555 0303", "Eve Adams | Mobile: 555 0505", "Total contacts: 2");
        try {
            Host.waitFor(() -> rows((ListView) chooser.get().findViewById(android.R.id.list)).equals(two));
        } catch (AssertionError e) {
            assertEquals(two, rows((ListView) chooser.get().findViewById(android.R.id.list)));
        }
    }

    @Test
    public void removeMenuOpensTheChooserOfFavouritesWhichUnstarsThePickedOnes() throws Exception {
        long ann = addContact("Ann Smith", true, "555 0101");
        long bob = addContact("Bob Jones", true, "555 0202");
        addContact("Carl Berg", false, "555 0303");
        openFavorites();
        waitForRows("Ann Smith | Mobile: 555 0101", "Bob Jones | Mobile: 555 0202", "Total contacts: 2");

        // performIdentifierAction runs the menu item's handler just as a tap would.
        toolbar().getMenu().performIdentifierAction(R.id.menu_remove_favorites, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactChooserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("favorite_action", -1));

        ContactChooserActivity chooser = choose(intent, Arrays.asList("Ann Smith | Mobile: 555 0101",
                "Bob Jones | Mobile: 555 0202", "Total contacts: 2"), 1);
        assertEquals("Remove from favorites", chooser.getSupportActionBar().getTitle());
        assertEquals("1", column(ann, "starred"));
        assertEquals("0", column(bob, "starred"));
        waitForRows("Ann Smith | Mobile: 555 0101", "Total contacts: 1");
    }

    @Test
    public void chooserWithNothingToPickSaysSoAndFinishes() throws Exception {
        // The only contact is already starred, so the add chooser has nothing to list and shows a
        // MaterialDialog instead.
        addContact("Ann Smith", true, "555 0101");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactChooserActivity.class)
                .putExtra("favorite_action", 0);
        ContactChooserActivity chooser = Robolectric.buildActivity(ContactChooserActivity.class, intent).setup().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        // The dialog's neutral button closes the chooser.
        assertTrue(chooser.isFinishing());
    }
}
