/*
 * Covers the groups tab of ContactsActivity, the GroupContactsActivity that lists one group's
 * members, and the ContactChooserActivity in add-to-group mode. setUp builds a fixed phonebook of
 * three groups, four contacts and five memberships using Phonebook.group, Host.addContact and
 * Phonebook.data. One member has no phone, and one member's first number has a custom label. Rows
 * are read through Phonebook.rows, and member removal is checked by counting ContactsContract.Data
 * rows directly. Member screens are built from an Intent carrying "group_id" as an int plus
 * "group_title", the same extras the groups tab is checked to send.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import host.Host;

import static com.torrodex.contactsbookmanager.ui.Phonebook.MEMBER;
import static com.torrodex.contactsbookmanager.ui.Phonebook.PHONE;
import static com.torrodex.contactsbookmanager.ui.Phonebook.count;
import static com.torrodex.contactsbookmanager.ui.Phonebook.data;
import static com.torrodex.contactsbookmanager.ui.Phonebook.group;
import static com.torrodex.contactsbookmanager.ui.Phonebook.rows;
import static host.Host.addContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Kept from setUp for the Intent and membership checks. The other groups and contacts are
     * locals there.
     */
    private long family;
    private long ann;
    private long bob;

    /** Family: Ann, Bob (first number custom-labelled) and phoneless Dora; Work: Ann; Hidden is not visible. */
    @Before
    public void setUp() {
        Host.install();
        family = group("Family", true);
        long work = group("Work", true);
        // Made with false as its second argument, which the setUp comment calls not visible, so
        // the groups tab must leave it out.
        long hidden = group("Hidden", false);
        ann = addContact("Ann Smith", false, "555 0101");
        bob = addContact("Bob Jones", false);
        // The first number added is TYPE_CUSTOM with label "Boat" and the second is TYPE_MOBILE,
        // so the expected rows show which one the screens treat as first.
        data(bob, PHONE, "555 0202", ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, "Boat");
        data(bob, PHONE, "555 0209", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        long dora = addContact("Dora Phoneless", false);
        addContact("Carl Berg", false, "555 0303");
        // Family gets three members, one of them without a phone. Family's expected count is 2, so
        // the phoneless member is not counted.
        data(ann, MEMBER, family, null, null);
        data(ann, MEMBER, work, null, null);
        data(ann, MEMBER, hidden, null, null);
        data(bob, MEMBER, family, null, null);
        data(dora, MEMBER, family, null, null);
    }

    private static void waitForRows(RecyclerView list, String... expected) throws Exception {
        final List<String> want = Arrays.asList(expected);
        // If the wait times out, the comparison is repeated with assertEquals, so a failure shows
        // both lists.
        try {
            Host.waitFor(() -> rows(list).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, rows(list));
        }
    }

    private static RecyclerView openGroups(ContactsActivity activity) throws Exception {
        // Child 2 of the tab host is the groups tab. Only visible groups are listed, each with its
        // member count.
        activity.tabHost.getChildAt(2).performClick();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.groups_recycler_view);
        waitForRows(list, "Family | (2)", "Work | (1)");
        return list;
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void listsVisibleGroupsWithMemberCountsThatStayAfterAnotherChange() throws Exception {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final RecyclerView list = openGroups(activity);

        // Any change to the contacts makes the loaders deliver again while the tab lives (slip 6.7).
        final RecyclerView.Adapter<?> before = list.getAdapter();
        addContact("Eve Adams", false, "555 0505");
        Host.waitFor(() -> list.getAdapter() != before && list.getChildCount() > 0);
        // The new contact joins no group, so the counts must stay 2 and 1 after the second
        // delivery.
        waitForRows(list, "Family | (2)", "Work | (1)");
    }

    @Test
    public void tappingAGroupOpensItsMembersWithTheirFirstNumbers() throws Exception {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        openGroups(activity).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupContactsActivity.class.getName(), intent.getComponent().getClassName());
        // The Intent carries the id as an int, so the long id is cast before comparing.
        assertEquals((int) family, intent.getIntExtra("group_id", -1));
        assertEquals("Family", intent.getStringExtra("group_title"));

        GroupContactsActivity members = Robolectric.buildActivity(GroupContactsActivity.class, intent).setup().get();
        assertEquals("Family", members.getSupportActionBar().getTitle());
        // Bob's first number has a custom label (slip 6.8).
        RecyclerView list = (RecyclerView) members.findViewById(R.id.recyclerView);
        // The phoneless member is left out, and the custom-labelled number shows its label in
        // place of a type name.
        waitForRows(list, "Ann Smith | Mobile: 555 0101", "Bob Jones | Boat: 555 0202", "Total contacts: 2");

        // A member's call and text buttons hand its number to the phone and the messages app.
        list.getChildAt(0).findViewById(R.id.call_button).performClick();
        // Intent does not override equals, so Intents are compared through toUri(0), which
        // includes the action and the data.
        assertEquals(new Intent(Intent.ACTION_CALL, Uri.parse("tel:555 0101")).toUri(0),
                shadowOf(members).getNextStartedActivity().toUri(0));
        list.getChildAt(0).findViewById(R.id.email_button).performClick();
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:555 0101")).toUri(0),
                shadowOf(members).getNextStartedActivity().toUri(0));
    }

    @Test
    public void membersOfTheSameNameShowTheirOwnNumbers() throws Exception {
        // A new Family member shares a name with an existing one. Each row must keep its own
        // number, and the total rises to 3.
        data(addContact("Ann Smith", false, "555 0909"), MEMBER, family, null, null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupContactsActivity.class)
                .putExtra("group_id", (int) family).putExtra("group_title", "Family");
        GroupContactsActivity members = Robolectric.buildActivity(GroupContactsActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) members.findViewById(R.id.recyclerView);
        waitForRows(list, "Ann Smith | Mobile: 555 0101", "Ann Smith | Mobile: 555 0909", "Bob Jones | Boat: 555 0202",
                "Total contacts: 3");
    }

    @Test
    public void theChooserForAGroupLeavesOutItsMembersAndKeepsItsRowsOnRotation() throws Exception {
        // add_to_group 1 together with the group id opens the chooser for that group, and its rows
        // must leave out existing members.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ContactChooserActivity.class)
                .putExtra("add_to_group", 1).putExtra("group_id", (int) family);
        ActivityController<ContactChooserActivity> chooser = Robolectric.buildActivity(ContactChooserActivity.class, intent).setup();
        final ListView first = (ListView) chooser.get().findViewById(android.R.id.list);
        Host.waitFor(() -> first.getAdapter() != null && first.getChildCount() > 0);
        final List<String> rows = rows(first);
        assertFalse(rows.toString(), rows.contains("Bob Jones | Boat: 555 0202"));

        chooser.recreate();
        final ListView again = (ListView) chooser.get().findViewById(android.R.id.list);
        try {
            Host.waitFor(() -> rows(again).equals(rows));
        } catch (AssertionError e) {
            assertEquals(rows, rows(again));
        }
    }

    @Test
    public void longPressRemovesTheMemberFromTheGroupAndTheListReloads() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupContactsActivity.class)
                .putExtra("group_id", (int) family).putExtra("group_title", "Family");
        GroupContactsActivity members = Robolectric.buildActivity(GroupContactsActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) members.findViewById(R.id.recyclerView);
        waitForRows(list, "Ann Smith | Mobile: 555 0101", "Bob Jones | Boat: 555 0202", "Total contacts: 2");

        list.getChildAt(0).performLongClick();
        MaterialDialog menu = Phonebook.latestDialog();
        Phonebook.idle();
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        Phonebook.layOut(list); // the next frame, before the list reloads
        // A single layout pass right after the menu click already shows the removed row gone,
        // before the reload set off by the change arrives.
        assertEquals(Arrays.asList("Bob Jones | Boat: 555 0202", "Total contacts: 1"), rows(list));

        waitForRows(list, "Bob Jones | Boat: 555 0202", "Total contacts: 1");
        String membership = "mimetype = ? AND raw_contact_id = ?";
        // raw_contact_id is matched against the ids addContact returned. Removal deletes only that
        // contact's Family row, leaving its other two memberships and the other member's Family
        // row.
        assertEquals(0, count(ContactsContract.Data.CONTENT_URI, membership + " AND data1 = ?", MEMBER, "" + ann, "" + family));
        assertEquals(2, count(ContactsContract.Data.CONTENT_URI, membership, MEMBER, "" + ann));
        assertEquals(1, count(ContactsContract.Data.CONTENT_URI, membership, MEMBER, "" + bob));
    }
}
