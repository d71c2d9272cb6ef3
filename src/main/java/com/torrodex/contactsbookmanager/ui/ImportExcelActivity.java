/*
 * Supplies FragmentHostActivity with a new ImportExcelFragment, added only on a fresh start.
 */
package com.torrodex.contactsbookmanager.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts ImportExcelFragment.
 */
public class ImportExcelActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ImportExcelFragment();
    }
}
