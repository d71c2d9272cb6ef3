/*
 * Shows the contacts that belong to one contacts-provider group and lets the user call or text
 * them, open their details, or remove them from the group. The group id comes from the hosting
 * activity's intent in onCreate. onViewCreated starts the membership load. When it finishes,
 * allGroupContacts is rebuilt and a second load of phone rows starts; those rows are attached to
 * members by lookup key, and a new ContactsAdapter is then set. The adapter reports clicks back
 * through onClick by adapter position. A long click deletes the group membership rows of every raw
 * contact behind that contact and restarts the membership load.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ContactsAdapter;
import com.torrodex.contactsbookmanager.interfaces.GroupContactsQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.torrodex.contactsbookmanager.utils.CustomMaterialDialogs;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ContactsAdapter.ContactClickListener {

    /**
     * Loader ids that pick the branch in onCreateLoader and onLoadFinished. The two loads run one
     * after the other, because the phone load is only started from the membership load's
     * completion.
     */
    private final static int GROUP_CONTACT_QUERY_ID = 6;
    private final static int GROUP_CONTACT_NUMBERS_QUERY_ID = 7;

    private RecyclerView mRecyclerView;
    private ProgressWheel mProgressWheel;

    private ContactsAdapter adapter;

    private String groupTitle;
    /**
     * Set to -1 when the intent has no "group_id" extra. It is used both as the membership query
     * argument and as the group to delete from.
     */
    private int groupID;

    // Array list to store all contacts from group
    private ArrayList<Contact> allGroupContacts;

    // Constants for Sort order of query
    private static final String ORDER_COLUMN = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;

    // Vars for deleting contact
    private Contact longClickedContact;
    /**
     * The long-clicked contact and its position are kept in fields because the dialog callback
     * that uses them runs after onClick has returned.
     */
    private int longClickPosition;

    // Requests codes
    private static final int REQUEST_LIST_SIMPLE = 10;
    private static final int REQUEST_LIST_SIMPLE_PHONE = 11;
    private static final int REQUEST_LIST_SIMPLE_EMAIL = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so groupID is set before onViewCreated starts the loader whose
        // selection needs it.
        groupID = getActivity().getIntent().getIntExtra("group_id", -1); // get group id from intent
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_contacts, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);

        // The divider gets a 72 dp left margin and no right margin, turned into pixels first. For
        // example, at density 2.0 the left margin is 144 px.
        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getActivity())
                        .margin(convertDPToPx(72), 0)
                        .build());

        // Created before the loader restart below, because onLoadFinished clears and fills this
        // list.
        allGroupContacts = new ArrayList<>();

        groupTitle = getActivity().getIntent().getStringExtra("group_title"); // get group title from intent

        ((GroupContactsActivity) getActivity()).getSupportActionBar().setTitle(groupTitle);

        // restartLoader is used instead of initLoader, so each new view runs a fresh query and
        // does not reuse a cached result.
        getLoaderManager().restartLoader(GROUP_CONTACT_QUERY_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        if (id == GROUP_CONTACT_QUERY_ID) {

            // The wheel is shown here and hidden only when the phone load finishes, so it stays
            // visible through both loads.
            mProgressWheel.setVisibility(View.VISIBLE);

            // Selects group-membership data rows whose data1 column, which holds the group row id
            // for this MIME type, equals groupID, and only for contacts with at least one phone
            // number. "" + groupID turns the int into the string argument. Rows are sorted by the
            // primary sort key.
            cursorLoader = new CursorLoader(
                    getActivity(),
                    GroupContactsQueryInterface.CONTENT_URI,
                    GroupContactsQueryInterface.PROJECTION,
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Organization.DATA1 + "=? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "" + groupID},
                    ORDER_COLUMN
            );

        } else if (id == GROUP_CONTACT_NUMBERS_QUERY_ID) {

            // No selection is given, so every phone row in the provider is returned.
            // onLoadFinished keeps only the rows whose lookup key matches a loaded group member.
            cursorLoader = new CursorLoader(
                    getActivity(),
                    PhonesQueryInterface.CONTENT_URI,
                    PhonesQueryInterface.PROJECTION,
                    null,
                    null,
                    ORDER_COLUMN
            );

        }

        // Null for any id other than the two above.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == GROUP_CONTACT_QUERY_ID) {

            // A restarted loader delivers the full result again, so the list is emptied first.
            // Otherwise members would be appended twice after a reload.
            allGroupContacts.clear();

            while (data.moveToNext()) {
                // Create a new Contact instance
                Contact newContact = new Contact();

                // Get contact ID
                int idColumn = data.getColumnIndex(ContactsContract.CommonDataKinds.Organization.CONTACT_ID);
                // Organization.CONTACT_ID names the same contact_id column of the Data table, so
                // any data-kind constant reads it.
                long id = data.getLong(idColumn);
                newContact.setId(id);

                // Get lookup key
                int lookupColumn = data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String lookupKey = data.getString(lookupColumn);
                newContact.setLookupKey(lookupKey);

                // Get contact name
                int nameColumn = data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = data.getString(nameColumn);
                newContact.setName(name);

                // Get contact photo uri
                int photoColumn = data.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                String imageUri = data.getString(photoColumn);

                // A missing thumbnail is stored as an empty string, so the contact's image uri is
                // never null.
                if (imageUri == null) {
                    newContact.setImageUri("");
                } else {
                    newContact.setImageUri(imageUri);
                }

                // Set that contact has phone numbers
                newContact.setHasPhoneNumbers(true);

                // Get if contact is starred
                int isStarredColumn = data.getColumnIndex(ContactsContract.Data.STARRED);
                // Any value above zero counts as starred: 1 gives true, 0 gives false.
                int starred = data.getInt(isStarredColumn);

                if (starred > 0) {
                    newContact.setStarred(true);
                } else {
                    newContact.setStarred(false);
                }

                allGroupContacts.add(newContact);

            }

            // Started only after allGroupContacts is complete, because each phone row is matched
            // against that list.
            getLoaderManager().restartLoader(GROUP_CONTACT_NUMBERS_QUERY_ID, null, this);

        } else if (loader.getId() == GROUP_CONTACT_NUMBERS_QUERY_ID) {

            // A phone row goes to the member whose lookup key equals the row's. Rows with no such
            // member are skipped.
            while (data.moveToNext()) {
                Contact matchContact = null;

                int lookupColumn = data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String lookupKey = data.getString(lookupColumn);

                // Linear search in which the first member with an equal key wins. The cost grows
                // with phone rows times members.
                for (Contact contact : allGroupContacts) {
                    if (contact != null && contact.getLookupKey().equals(lookupKey)) {
                        matchContact = contact;
                        break;
                    }
                }

                int phoneColumn = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phone = data.getString(phoneColumn);

                int typeColumn = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int type = data.getInt(typeColumn);

                // Phone rows for contacts outside the group leave matchContact null and add
                // nothing.
                if (matchContact != null) {

                    // Add a phone number to contact and it's type
                    boolean isNewPhone = true;

                    ArrayList<String> currentPhoneList = matchContact.getPhoneNumbers();

                    // Duplicates are found by exact string equality, so "555-1234" and "5551234"
                    // are both kept as separate numbers.
                    for (String singlePhone : currentPhoneList) {
                        if (singlePhone.equals(phone)) {
                            isNewPhone = false;
                            break;
                        }
                    }

                    // If this is new phone add it to contact
                    if (isNewPhone) {
                        // The type is appended in the same step as the number below, so index i of
                        // the type list describes index i of the number list.
                        ArrayList<Integer> temp = matchContact.getAllPhoneTypes(); // Add type of number to list
                        temp.add(type);
                        matchContact.setPhoneType(temp);

                        // A label is added only for TYPE_CUSTOM rows, so the label list is shorter
                        // than the number list. For example, numbers of types [HOME, CUSTOM] give
                        // one label.
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            matchContact.getCustomPhoneLabels().add(data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
                        }

                        currentPhoneList.add(phone);
                        matchContact.setPhoneNumbers(currentPhoneList);
                    }

                }

            }

            // A new adapter is built over the finished list each time the phone load completes.
            // Hiding the wheel marks the end of both loads.
            adapter = new ContactsAdapter(getActivity(), allGroupContacts);
            adapter.setClickListener(this);
            mRecyclerView.setAdapter(adapter);

            mProgressWheel.setVisibility(View.GONE);

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    // Convert dp to px, for FlexibleDividerItemDecoration
    public int convertDPToPx(int dp) {
        // Pixels are dp times density, truncated by the int cast. For example, 72 dp at 1.5 gives
        // 108 px, and 5 dp at 0.75 gives 3.75, which becomes 3.
        float density = getResources().getDisplayMetrics().density;

        return (int) (dp * density);
    }

    /**
     * Called by ContactsAdapter. A long click opens the removal dialog. A short click is routed by
     * the id of the clicked view: call button, message button, or any other view, which opens the
     * details screen.
     */
    @Override
    public void onClick(View v, final int position, boolean isLongClick) {

        // Check is is a long click on item or it is click to button
        if (isLongClick) {

            longClickedContact = adapter.getItem(position); // store the longClicked item
            longClickPosition = position; // store the position

            // The dialog's items come from R.array.groups_menu. The callback below never reads
            // which, so choosing any item removes the contact.
            MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(), adapter.getItem(position).getName(), R.array.groups_menu);

            MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                    // Method to delete contact from group
                    deleteContactFromGroup(longClickedContact.getId(), groupID);

                    // The row is removed at once: the member leaves the list, and a new adapter
                    // shows the rest. The reload below then rebuilds the whole list.
                    allGroupContacts.remove(longClickPosition);
                    adapter = new ContactsAdapter(getActivity(), allGroupContacts);
                    adapter.setClickListener(GroupContactsFragment.this);
                    mRecyclerView.setAdapter(adapter);

                    // Reload data
                    getLoaderManager().restartLoader(
                            GROUP_CONTACT_QUERY_ID,
                            null,
                            GroupContactsFragment.this);

                }
            }).build();

            dialog.show();

        } else {

            // With more than one number, a chooser dialog lists them. Otherwise entry 0 is dialled
            // at once. ACTION_CALL places the call directly and needs the CALL_PHONE permission.
            if (v.getId() == R.id.call_button) {

                Contact contact = adapter.getItem(position);

                if (contact.getPhoneNumbers().size() > 1) {

                    // Copies the number list into an array, which is the form this list dialog
                    // takes for its items.
                    String[] temp = new String[contact.getPhoneNumbers().size()];

                    for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
                        temp[i] = contact.getPhoneNumbers().get(i);
                    }

                    MaterialDialog.Builder builder = CustomMaterialDialogs
                            .createListDialog(getActivity(),
                                    getString(R.string.contact_call_text) + contact.getName(),
                                    temp);

                    MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // The chosen item's text is the number itself, so it is used directly
                            // after "tel:".
                            callIntent.setData(Uri.parse("tel:" + text.toString()));
                            startActivity(callIntent);
                        }
                    }).build();

                    dialog.show();

                } else {
                    // Call only one phone number
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + adapter.getItem(position).getPhoneNumbers().get(0)));
                    startActivity(callIntent);
                }

            } else if (v.getId() == R.id.email_button) {

                // This branch uses the phone numbers too: it opens an ACTION_VIEW intent with an
                // "sms:" uri, and shows a chooser only when there are several numbers.
                Contact contact = adapter.getItem(position);

                if (contact.getPhoneNumbers().size() > 1) {

                    String[] temp = new String[contact.getPhoneNumbers().size()];

                    for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
                        temp[i] = contact.getPhoneNumbers().get(i);
                    }

                    MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(), getString(R.string.contact_message_to_text) + contact.getName(), temp);

                    MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("sms:" + text.toString()));
                            startActivity(sendIntent);
                        }
                    }).build();

                    dialog.show();

                } else {
                    // If just one phone send message to that number
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:" + adapter.getItem(position).getPhoneNumbers().get(0)));
                    startActivity(sendIntent);
                }

            } else {
                // Start details activity and send Contact to it
                Contact clickedContact = adapter.getItem(position);
                // The Contact object itself goes into the intent under "contact_details", for
                // DetailsActivity to read.
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("contact_details", clickedContact);
                startActivity(intent);
            }

        }

    } // End on click

    /**
     * Group membership is stored per raw contact, so the membership row is deleted once for each
     * raw contact id that belongs to the aggregated contact. The group id is written into the
     * selection text, while the raw contact id is passed as the bound argument. A failed delete is
     * printed and the loop goes on to the next id. The work runs on the calling thread.
     */
    private void deleteContactFromGroup(long contactID, long groupId) {

        ContentResolver contentResolver = getActivity().getContentResolver();
        String selection = ContactsContract.Data.DATA1 + "=" + groupId +
                " AND " + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=?" +
                " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

        HashSet<Long> rawContactIdSet = getRawContactIdsForContact(contactID);

        for (long id : rawContactIdSet) {
            try {
                contentResolver.delete(ContactsContract.Data.CONTENT_URI, selection, new String[]{String.valueOf(id)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Queries RawContacts for the rows whose contact_id equals contactId and collects their _ID
     * values. The result is an empty set when there are no rows or the cursor is null. The cursor
     * is closed before the method returns.
     */
    private HashSet<Long> getRawContactIdsForContact(long contactId) {

        HashSet<Long> rawContactIdSet = new HashSet<>();

        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)},
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                rawContactIdSet.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return rawContactIdSet;
    }

}
