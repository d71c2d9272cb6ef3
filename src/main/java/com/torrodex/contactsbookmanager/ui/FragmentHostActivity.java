package com.torrodex.contactsbookmanager.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.torrodex.contactsbookmanager.R;

/**
 * Base of the activities that only host one fragment. The fragment is added the way
 * ExportExcelActivity adds ExportExcelFragment.
 */
public abstract class FragmentHostActivity extends ActionBarActivity {

    /**
     * @return a new instance of the hosted fragment
     */
    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and adding here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, newFragment())
                    .commit();
        }
    }
}
