package com.torrodex.contactsbookmanager.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.torrodex.contactsbookmanager.R;

/**
 * Hosts ImportVcfFragment.
 */
public class ImportVcfActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and adding here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ImportVcfFragment())
                    .commit();
        }
    }
}
