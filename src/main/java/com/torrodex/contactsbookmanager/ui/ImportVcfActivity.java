/*
 * Supplies FragmentHostActivity with a new ImportVcfFragment, added only on a fresh start.
 */
package com.torrodex.contactsbookmanager.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts ImportVcfFragment.
 */
public class ImportVcfActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ImportVcfFragment();
    }
}
