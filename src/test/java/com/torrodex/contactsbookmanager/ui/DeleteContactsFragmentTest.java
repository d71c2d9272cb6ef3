/*
 * Robolectric tests of the screen that picks contacts and deletes them after a confirmation
 * dialog. setUp stores four contacts, and Dee NoPhone is added without a phone argument and is
 * left out of the list, which shows three rows plus a total row. The helpers start the screen and
 * wait for it to load, map adapter positions to row views, and read the done button as null while
 * its menu item is disabled. confirmAndWait presses the dialog's positive button and treats the
 * screen finishing as the end of the delete. Each test then compares the stored names with the
 * expected survivors.
 */
package com.torrodex.contactsbookmanager.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Host;

import static com.torrodex.contactsbookmanager.ui.Phonebook.dialog;
import static com.torrodex.contactsbookmanager.ui.Phonebook.stored;
import static com.torrodex.contactsbookmanager.ui.Phonebook.tap;
import static host.Host.addContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeleteContactsFragmentTest {

    /**
     * The four names added in setUp, in the order the assertions expect stored() to return them;
     * tests assert against it when nothing may be deleted.
     */
    private static final List<String> ALL = Arrays.asList("Ann Smith", "Bob Jones", "Cy Solo", "Dee NoPhone");

    private DeleteContactsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.install();
        addContact("Ann Smith", false, "2|555 0101");
        addContact("Bob Jones", false, "2|555 0202");
        addContact("Cy Solo", false, "1|555 0303");
        addContact("Dee NoPhone", false);
    }

    /**
     * Builds and fully sets up the screen from the given intent, then waits until the list has an
     * adapter and four children: three contacts and the total row.
     */
    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(DeleteContactsActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
        Phonebook.idle();
    }

    private void start() throws Exception {
        start(new Intent());
    }

    /**
     * ListView children cover only the visible rows, so the adapter position is shifted by the
     * first visible position to get the child index.
     */
    private View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Returns null whenever the toolbar's done item is disabled, so assertEquals(null,
     * doneButton()) checks the disabled state.
     */
    private View doneButton() {
        return ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_done)
                .isEnabled() ? activity.findViewById(R.id.action_done) : null;
    }

    private void confirmAndWait() throws Exception {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The delete is judged finished when the screen starts finishing, not when the dialog
        // closes.
        Host.waitFor(() -> activity.isFinishing());
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void menuOfTheListOpensItAndOneContactPickedIsDeletedAfterConfirming() throws Exception {
        ContactsActivity main = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_remove_contacts);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeleteContactsActivity.class.getName(), open.getComponent().getClassName());
        // The intent sent by the main screen's menu is reused, so the screen starts exactly as
        // that menu opens it.
        start(open);
        assertEquals(Arrays.asList("Ann Smith | Mobile: 555 0101", "Bob Jones | Mobile: 555 0202",
                "Cy Solo | Home: 555 0303", "Total contacts: 3"), Phonebook.rowsWithStars(list));
        assertEquals(null, doneButton());

        tap(row(1));
        // Position 1 is Bob Jones, the one contact missing from the stored names at the end.
        assertTrue(list.isItemChecked(1));
        tap(doneButton());
        assertEquals("Delete 1 contact ?", dialog().getContentView().getText().toString());
        confirmAndWait();

        assertEquals(Arrays.asList("Ann Smith", "Cy Solo", "Dee NoPhone"), stored());
    }

    @Test
    public void rotatedTheListShowsEachContactOnceAndADeleteRunningThroughARotationEnds() throws Exception {
        ActivityController<DeleteContactsActivity> screen = Robolectric.buildActivity(DeleteContactsActivity.class).setup();
        // The first settle lets the contacts load before the rotation, so the recreated screen is
        // checked for rows that appear twice.
        Host.settle(); // the contacts are listed
        screen.recreate();
        activity = screen.get();
        list = (ListView) activity.findViewById(android.R.id.list);
        Host.settle();
        assertEquals(Arrays.asList("Ann Smith | Mobile: 555 0101", "Bob Jones | Mobile: 555 0202",
                "Cy Solo | Home: 555 0303", "Total contacts: 3"), Phonebook.rowsWithStars(list));

        // The delete's background step runs while the next rotation moves the screen over.
        final List<Runnable> held = new ArrayList<>();
        // Each AsyncTask's work is added to held instead of being run, so the delete started by
        // the positive click stays pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(row(0));
        tap(doneButton());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The held work runs when the recreated activity is created, so the delete finishes while
        // the old instance is gone and the new one is still starting.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { held.forEach(Runnable::run); held.clear(); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        screen.recreate();
        // After recreate, screen.get() is the new instance, so finishing must be signalled on it
        // rather than on the destroyed one.
        Host.waitFor(() -> screen.get().isFinishing());
        // Row 0 was Ann Smith, so she alone is gone.
        assertEquals(Arrays.asList("Bob Jones", "Cy Solo", "Dee NoPhone"), stored());
    }

    @Test
    public void selectAllPicksEveryContactAndUntickingItClearsThePick() throws Exception {
        start();
        CheckBox all = (CheckBox) activity.findViewById(R.id.activity_chooser_checkbox);

        tap(all);
        // Select-all checks the three contact rows but not the total row, so the count is 3, not
        // 4.
        assertEquals(3, list.getCheckedItemCount());
        tap(all);
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(null, doneButton());

        tap(row(0));
        tap(row(1));
        tap(row(2));
        assertTrue(all.isChecked()); // every row picked by hand ticks the box
        // Unticking and ticking again leaves all three picked, which the plural dialog text and
        // the single remaining name confirm.
        tap(all);
        tap(all);
        tap(doneButton());
        assertEquals("Delete 3 contacts ?", dialog().getContentView().getText().toString());
        confirmAndWait();

        assertEquals(Collections.singletonList("Dee NoPhone"), stored());
    }

    @Test
    public void selectAllTappedWhileTheListLoadsPicksNothing() throws Exception {
        // Created and started but not resumed, so the list has no adapter yet when select-all is
        // clicked.
        ActivityController<DeleteContactsActivity> screen = Robolectric.buildActivity(DeleteContactsActivity.class).create().start();
        activity = screen.get();
        list = (ListView) activity.findViewById(android.R.id.list);
        assertNull(list.getAdapter());

        activity.findViewById(R.id.activity_chooser_checkbox).performClick();
        screen.resume().visible();
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
        // The early select-all tap must leave nothing checked once the rows arrive.
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(null, doneButton());
    }

    @Test
    public void cancellingTheConfirmationOrTheScreenDeletesNothing() throws Exception {
        start();
        tap(row(0));
        tap(doneButton());
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        // Cancelling from the menu closes the screen while all four contacts stay stored.
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(ALL, stored());
    }

    @Test
    public void tapOnTheTotalRowSelectsNothingAndDoesNotThrow() throws Exception {
        start();

        // Position 3 is the total row that follows the three contacts.
        tap(row(3));

        assertEquals(0, list.getCheckedItemCount());
        assertEquals(null, doneButton());
    }

    @Test
    public void withNoContactsADialogSaysSoAndItsOkClosesTheScreen() throws Exception {
        // Every contact is removed through the resolver by display name, so the screen opens with
        // an empty list.
        for (String name : ALL) {
            Phonebook.resolver().delete(android.provider.ContactsContract.Contacts.CONTENT_URI,
                    "display_name=?", new String[]{name});
        }
        activity = Robolectric.buildActivity(DeleteContactsActivity.class).setup().get();

        // A list that an earlier test left open may still reload and show its own dialog.
        Host.waitFor(() -> shownBy(activity) != null);
        MaterialDialog dialog = shownBy(activity);
        assertEquals("There are no contacts to delete", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Idles the Phonebook helper, then unwraps each shown dialog's context through ContextWrapper
     * base contexts until it reaches the owner or a context that is not a wrapper. It returns the
     * first dialog owned by that activity as a MaterialDialog, or null when none is found.
     */
    private static MaterialDialog shownBy(Activity owner) {
        Phonebook.idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != owner && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == owner) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }
}
