package com.torrodex.contactsbookmanager.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

/**
 * Returns one row per phone number of a single contact. The only selection argument is that
 * contact's ID, matched against Data.CONTACT_ID.
 */
public interface PhonesQueryInterface {

    // Defines a global query ID for the phones query
    int QUERY_ID = 2;

    // Defines the query argument column for the contact ID column
    String CONTACT_ID = Data.CONTACT_ID;

    @SuppressLint("InlinedApi")
    String SORT_ORDER = Phone.SORT_KEY_PRIMARY;

    /**
     * Phone.LABEL carries the user's text when TYPE is Phone.TYPE_CUSTOM.
     */
    @SuppressLint("InlinedApi")
    String[] PROJECTION = {
            Phone._ID, ContactsContract.Contacts.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
            SORT_ORDER
    };


    // The query selection criteria
    String SELECTION = CONTACT_ID + " = ?";

    Uri CONTENT_URI = Phone.CONTENT_URI;
}
