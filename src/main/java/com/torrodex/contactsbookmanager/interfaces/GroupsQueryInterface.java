package com.torrodex.contactsbookmanager.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Lists visible groups by ID and title only.
 */
public interface GroupsQueryInterface {

    // Defines a global query ID for the groups query
    int QUERY_ID = 4;

    @SuppressLint("InlinedApi")
    String SORT_ORDER = ContactsContract.Contacts.SORT_KEY_PRIMARY;

    @SuppressLint("InlinedApi")
    String[] PROJECTION = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};

    // Groups selection clause: only visible groups
    @SuppressLint("InlinedApi")
    String SELECTION =
            "" + ContactsContract.Groups.GROUP_VISIBLE + "=1";

    /**
     * Null because SELECTION has no placeholders to fill.
     */
    String SELECTION_ARGS = null;

    Uri CONTENT_URI = ContactsContract.Groups.CONTENT_URI;

}
