/*
 * Robolectric tests of the main contacts screen, each building a fully set-up ContactsActivity.
 * The first test checks the three tab views and their alpha values, the action bar title, and then
 * clicks every drawer entry in turn, comparing any started activity against a table of expected
 * screens. The second test taps the third tab and checks the pager and title. It then builds a
 * fresh activity to check that it opens on the same page. Host.install runs before each test and
 * Host.settle after each.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrodex.contactsbookmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Depth-first, pre-order search that returns the first ListView found under the given view, or
     * null when there is none; the drawer is reached this way from the decor view rather than by
     * id.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    @Test
    public void showsThreeTabsAndTheDrawerWhoseEntriesOpenTheirScreens() {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();

        assertEquals(3, activity.tabHost.getChildCount());
        // Only the first tab is fully opaque at start and the other two sit at half alpha; the
        // delta of 0 demands exact values.
        assertArrayEquals(new float[]{1f, 0.5f, 0.5f}, new float[]{activity.tabHost.getChildAt(0).getAlpha(),
                activity.tabHost.getChildAt(1).getAlpha(), activity.tabHost.getChildAt(2).getAlpha()}, 0f);
        assertEquals("All contacts", activity.getSupportActionBar().getTitle());

        ListView drawer = findList(activity.getWindow().getDecorView());
        assertEquals(8, drawer.getAdapter().getCount());
        // A null entry marks a drawer position whose click must start no activity; both sides are
        // then mapped to null, so a non-null intent there fails the comparison.
        Class<?>[] screens = {null, ExportExcelActivity.class, ExportVcfActivity.class, null,
                ImportExcelActivity.class, ImportVcfActivity.class, null, SettingsActivity.class};
        for (int position = 0; position < screens.length; position++) {
            drawer.performItemClick(null, position, position);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent started by its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[position] == null ? null : screens[position].getName(),
                    started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void tappingATabSwitchesThePageAndTheAppReopensOnIt() {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        activity.tabHost.getChildAt(2).performClick();
        // Idling the main looper lets work posted by the tab click run before the pager and title
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Groups", activity.getSupportActionBar().getTitle());

        // A second, independent activity instance must start on page 2, so the chosen page has to
        // outlive the first instance.
        ContactsActivity reopened = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertEquals(2, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
    }
}
