package com.torrodex.contactsbookmanager.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

/**
 * Group membership rows from the Data table for one group. The selection needs two
 * arguments in order: the membership mimetype value, then the group row ID. These rows hold no
 * phone number; the members' numbers come from a query of the phone rows.
 */
public interface GroupContactsQueryInterface {

    @SuppressLint("InlinedApi")
    String SORT_ORDER = Phone.SORT_KEY_PRIMARY;

    /**
     * Rows are keyed by CONTACT_ID. The membership row's data column is the group row ID, not a
     * number.
     */
    @SuppressLint("InlinedApi")
    String[] PROJECTION = {Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, GroupMembership.GROUP_ROW_ID, Phone.PHOTO_THUMBNAIL_URI, Phone.STARRED};

    // Group members selection clause
    @SuppressLint("InlinedApi")
    String SELECTION =
            "mimetype=? AND " + GroupMembership.GROUP_ROW_ID + "=? AND " + Phone.HAS_PHONE_NUMBER + "=1";

    Uri CONTENT_URI = Data.CONTENT_URI;
}
