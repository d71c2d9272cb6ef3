/*
 * Robolectric tests of the contact detail card, opened the way the contacts list opens it: a tap
 * on the contact's row, whose started intent is replayed into DetailsActivity. setUp stores one
 * contact with a phone, an email, an address and a website. Individual tests add more data or
 * ringtones before opening the card. openDetails keeps the controller, the activity and the card's
 * RecyclerView in fields, and row finds a laid-out card row by the start of its text. The tests
 * check row texts and labels, the intents rows and menu items start, toasts when no app handles
 * them, starring from the FAB, ringtone preview and ringtone choice.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.Host;

import static com.torrodex.contactsbookmanager.ui.Phonebook.column;
import static com.torrodex.contactsbookmanager.ui.Phonebook.data;
import static com.torrodex.contactsbookmanager.ui.Phonebook.resolver;
import static com.torrodex.contactsbookmanager.ui.Phonebook.rows;
import static host.Host.addContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * This tall screen height applies to every test; the recycling test overrides it with a shorter
 * one and scrolls to reach later rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DetailsActivityTest {

    /**
     * Contact id returned by addContact, used to attach data and to read columns back from the
     * provider.
     */
    private long ann;
    private org.robolectric.android.controller.ActivityController<DetailsActivity> controller;
    private DetailsActivity details;
    private RecyclerView card;

    @Before
    public void setUp() {
        Host.install();
        ann = addContact("Ann Smith", false, "555 0101");
        data(ann, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com",
                ContactsContract.CommonDataKinds.Email.TYPE_HOME, null);
        data(ann, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St, Springfield",
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, null);
        data(ann, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "www.ann.example",
                ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE, null);
    }

    /** Opens the card as the All contacts list does: a tap on the contact's row. */
    private void openDetails() throws Exception {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) contacts.findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(0).performClick();
        // The intent sent by the list is reused to build DetailsActivity, so the card gets the
        // same extras the list sends.
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        details = controller.get();
        card = (RecyclerView) details.findViewById(R.id.recycler);
        Host.waitFor(() -> card.getChildCount() > 0);
    }

    /** The card's row whose texts start with the given text. */
    private View row(String start) {
        for (int i = 0; i < card.getChildCount(); i++) {
            if (Host.texts(card.getChildAt(i)).startsWith(start)) {
                return card.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + start + " in " + rows(card));
    }

    /**
     * Inserts an internal audio entry flagged as a ringtone, with title_key as the lower-cased
     * title, and returns the new entry's uri.
     */
    private static Uri ringtone(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("is_ringtone", 1);
        return resolver().insert(Uri.parse("content://media/internal/audio/media"), values);
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void showsTheCardOfTheContactTappedInTheList() throws Exception {
        data(ann, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme",
                ContactsContract.CommonDataKinds.Organization.TYPE_WORK, null);
        openDetails();
        assertEquals("Ann Smith", details.getIntent().<com.torrodex.contactsbookmanager.model.Contact>getParcelableExtra(
                "contact_details").getName());
        // Each section is a header row followed by "value | label" rows. The ringtone row shows
        // Default because no custom_ringtone is set.
        assertEquals(Arrays.asList("Phone", "555 0101 | Mobile", "Email", "ann@example.com | Home",
                "Address", "1 Main St, Springfield | Home", "Website", "www.ann.example | Homepage",
                "Ringtone", "Call ringtone | Default"), rows(card));
        // The collapsing title joins the name and the organization added above with a newline.
        assertEquals("Ann Smith\nAcme", ((android.support.design.widget.CollapsingToolbarLayout)
                details.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void aRowScrolledIntoViewShowsNoLabelNorActionOfTheRowItsViewHeldBefore() throws Exception {
        // Eight more work numbers, 555 0102 through 555 0109, push the IM and the second website
        // further down, so their views come from recycled rows.
        for (int i = 2; i <= 9; i++) {
            data(ann, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555 010" + i,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null);
        }
        data(ann, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "ann.chat", null, null);
        data(ann, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "www.unlabelled.example", 8, null);
        openDetails();
        // Forty scrolls of 50 px, 2000 px in all, bring the lower rows into view and rebind
        // recycled views.
        for (int i = 0; i < 40; i++) {
            card.scrollBy(0, 50);
        }
        // The expected text has no " | label" part, so a label left from the view's earlier row
        // fails the check.
        assertEquals("www.unlabelled.example", Host.texts(row("www.unlabelled.example")));
        // nor does a tap on it do what a tap on that row did
        row("ann.chat").performClick();
        // Tapping the IM row must start nothing, as opposed to whatever the recycled view's
        // earlier row started.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void detailRowsAndTheEditItemStartTheirIntents() throws Exception {
        openDetails();
        String[][] expected = {
                {Intent.ACTION_CALL, "tel:555 0101"}, {Intent.ACTION_VIEW, "sms:555 0101"},
                {Intent.ACTION_SENDTO, "mailto:ann@example.com"}, {Intent.ACTION_VIEW, "http://www.ann.example"}};
        View[] taps = {row("555 0101"), row("555 0101").findViewById(R.id.detail_icon_secondary),
                row("ann@example.com"), row("www.ann.example")};
        for (int i = 0; i < taps.length; i++) {
            taps[i].performClick();
            Intent started = shadowOf(details).getNextStartedActivity();
            assertEquals(expected[i][0], started.getAction());
            assertEquals(expected[i][1], started.getDataString());
        }

        shadowOf(details).clickMenuItem(R.id.menu_edit_contact);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        // The edit intent carries the lookup uri built from the contact id and its lookup column.
        assertEquals(ContactsContract.Contacts.getLookupUri(ann, column(ann, "lookup")), edit.intent.getData());

        // On a phone with no app for them, the rows say so instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        View[] unhandled = {row("555 0101"), row("555 0101").findViewById(R.id.detail_icon_secondary),
                row("ann@example.com"), row("1 Main St")};
        for (View tap : unhandled) {
            tap.performClick();
        }
        assertEquals(unhandled.length, ShadowToast.shownToastCount());
        assertEquals(details.getString(R.string.detail_no_app_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFabStarsAndUnstarsTheContact() throws Exception {
        // A second contact with the same name must stay unstarred, so starring has to act on the
        // opened contact's id and not on its name.
        long twin = addContact("Ann Smith", false, "555 0199");
        openDetails();
        View fab = details.findViewById(R.id.floating_action_button_details);
        fab.performClick();
        assertEquals("1", column(ann, "starred"));
        assertEquals("0", column(twin, "starred"));
        fab.performClick();
        assertEquals("0", column(ann, "starred"));
    }

    @Test
    public void theRingtoneRowsIconPlaysAndStopsThePreview() throws Exception {
        openDetails();
        android.widget.ImageView icon = (android.widget.ImageView) row("Call ringtone").findViewById(R.id.detail_icon_secondary);
        icon.performClick();
        // The icon flips between stop and play on each click; the third click starts the preview
        // again before the activity is paused.
        assertEquals(R.drawable.ic_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        controller.pause();
    }

    @Test
    public void theRingtoneRowSetsTheDefaultASystemRingtoneOrAnAudioFile() throws Exception {
        // Chime, Bell and Anthem are inserted in that order, and Anthem is then set as the
        // contact's custom ringtone.
        ringtone("Chime");
        Uri bell = ringtone("Bell");
        ContentValues custom = new ContentValues();
        custom.put("custom_ringtone", ringtone("Anthem").toString());
        resolver().update(ContactsContract.Contacts.CONTENT_URI, custom, "_id = ?", new String[]{"" + ann});
        openDetails();
        assertEquals("Call ringtone | Anthem", Host.texts(row("Call ringtone")));

        row("Call ringtone").performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.default_ringtone).performClick();
        assertNull(column(ann, "custom_ringtone"));
        Host.waitFor(() -> Host.texts(row("Call ringtone")).equals("Call ringtone | Default"));

        row("Call ringtone").performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.ringtone_defaults).performClick();
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list is sorted by title, Anthem, Bell, Chime, which reverses the insertion order.
        assertEquals(Arrays.asList("Anthem", "Bell", "Chime"), rows(list.getListView()));
        // Index 1 is Bell, so the positive button stores Bell's uri.
        Phonebook.clickItem(Phonebook.latestDialog(), 1);
        list.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(bell.toString(), column(ann, "custom_ringtone"));
        Host.waitFor(() -> Host.texts(row("Call ringtone")).equals("Call ringtone | Bell"));

        Uri song = ringtone("Song");
        row("Call ringtone").performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.ringtone_choose_file).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        shadowOf(details).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(song.toString(), column(ann, "custom_ringtone"));
        Host.waitFor(() -> Host.texts(row("Call ringtone")).equals("Call ringtone | Song"));
    }
}
