package com.torrodex.contactsbookmanager.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

/**
 * Like the contacts query, but narrowed by STARRED, which needs exactly one selection argument.
 * QUERY_ID 3 differs from the 2 and 4 used by the phones and groups queries.
 */
public interface FavoritesQueryInterface {

    // Defines a global query ID for the favorites query
    int QUERY_ID = 3;

    @SuppressLint("InlinedApi")
    String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

    @SuppressLint("InlinedApi")
    String[] PROJECTION = {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.HAS_PHONE_NUMBER, SORT_ORDER};

    // Contacts selection clause
    @SuppressLint("InlinedApi")
    String SELECTION =
            // Selects only those rows that have a name in them
            Contacts.DISPLAY_NAME_PRIMARY +
                    "<>'' AND " +

                    // Selects only those rows that have a phone number in them.
                    Contacts.HAS_PHONE_NUMBER + "=1 AND " +
                    Contacts.STARRED + "=?";

    Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    /**
     * CONTENT_FILTER_URI expects a filter string appended as a path segment before it is queried.
     */
    Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

}
