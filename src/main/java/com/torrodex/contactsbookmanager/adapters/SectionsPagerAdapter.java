/*
 * Feeds the main pager three pages, building a new fragment in getItem on each call, with titles
 * and tab icons looked up by position from two parallel resource arrays through the stored
 * Context.
 */
package com.torrodex.contactsbookmanager.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.ui.AllContactsFragment;
import com.torrodex.contactsbookmanager.ui.FavoritesFragment;
import com.torrodex.contactsbookmanager.ui.GroupsFragment;

/**
 * Returns the three main pages in tab order: all contacts, favorites and groups, with the title
 * and tab icon of each.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * TITLES and ICONS share the same index, and getCount uses the length of TITLES, so both
     * arrays must keep three entries in tab order.
     */
    private static final int[] TITLES = {R.string.all_contacts_text, R.string.favorites_text, R.string.groups_text};
    private static final int[] ICONS = {R.drawable.ic_tab_contacts, R.drawable.ic_tab_favorites, R.drawable.ic_tab_groups};
    private Context mContext;

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 gives the groups page, so this switch never returns null.
        switch (position) {
            case 0:
                return new AllContactsFragment();
            case 1:
                return new FavoritesFragment();
            default:
                return new GroupsFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0..2 throws ArrayIndexOutOfBoundsException, both here and in getIcon.
        return mContext.getString(TITLES[position]);
    }

    public Drawable getIcon(int position) {
        return mContext.getResources().getDrawable(ICONS[position]);
    }
}
