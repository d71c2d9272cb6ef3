/*
 * Supplies FragmentHostActivity with a new DeleteContactsFragment, which is added only on a fresh
 * start.
 */
package com.torrodex.contactsbookmanager.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts DeleteContactsFragment.
 */
public class DeleteContactsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new DeleteContactsFragment();
    }
}
