package com.torrodex.contactsbookmanager.utils;

import android.support.v7.app.ActionBarActivity;

/**
 * Common superclass for activities. It adds nothing to ActionBarActivity.
 */
public class BaseActivity extends ActionBarActivity {
}
