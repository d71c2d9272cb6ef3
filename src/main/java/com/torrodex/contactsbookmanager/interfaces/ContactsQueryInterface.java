package com.torrodex.contactsbookmanager.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

/**
 * Projection, filter and sort order for contacts that have both a non-empty display name and a
 * phone number. The selection has no placeholders, so it takes no arguments.
 */
public interface ContactsQueryInterface {

    @SuppressLint("InlinedApi")
    String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

    /**
     * SORT_ORDER is also listed as a column, so each row carries the key it was sorted by.
     */
    @SuppressLint("InlinedApi")
    String[] PROJECTION = {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.HAS_PHONE_NUMBER, Contacts.STARRED, SORT_ORDER};

    // Contacts selection clause
    @SuppressLint("InlinedApi")
    String SELECTION =
            // Selects only those rows that have a name in them
            Contacts.DISPLAY_NAME_PRIMARY +
                    "<>'' AND " +

                    // Selects only those rows that have a phone number in them.
                    Contacts.HAS_PHONE_NUMBER + "=1";

    Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
}
