/*
 * Supplies FragmentHostActivity with a new RestoreLogsActivityFragment, which is added only on a
 * fresh start.
 */
package com.torrodex.contactsbookmanager.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts RestoreLogsActivityFragment.
 */
public class RestoreLogsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new RestoreLogsActivityFragment();
    }
}
