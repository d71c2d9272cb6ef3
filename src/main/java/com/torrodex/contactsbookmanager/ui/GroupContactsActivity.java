/*
 * Supplies FragmentHostActivity with a new GroupContactsFragment, which is added only on a fresh
 * start.
 */
package com.torrodex.contactsbookmanager.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts GroupContactsFragment.
 */
public class GroupContactsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new GroupContactsFragment();
    }
}
