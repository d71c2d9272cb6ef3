/*
 * Supplies FragmentHostActivity with a new ContactChooserFragment, which is added only on a fresh
 * start.
 */
package com.torrodex.contactsbookmanager.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts ContactChooserFragment.
 */
public class ContactChooserActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ContactChooserFragment();
    }
}
