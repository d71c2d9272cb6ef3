/*
 * Lets the user tick contacts in a multiple-choice list, loading them in two chained queries. The
 * contacts loader fills contactsToChoose, and only if it returned rows does it start the phone
 * loader, whose rows are merged into the matching contacts by lookup key before a filled adapter
 * is set on the list. selectedContacts is kept in step with the checked rows by the item click
 * listener and the select-all checkbox. The starred value picks the toolbar title, and the share
 * action only finishes the activity.
 */
package com.torrodex.contactsbookmanager.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ContactChooserAdapter;
import com.torrodex.contactsbookmanager.interfaces.ContactsQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;

import java.util.ArrayList;

public class ShareExcelActivityFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Loader ids that onCreateLoader and onLoadFinished branch on; the phone-number loader is
     * started only from the contacts loader's result, never directly.
     */
    private static final int ALL_CONTACTS_QUERY_ID = 16;
    private static final int PHONE_NUMBERS_QUERY_ID = 17;
    private Toolbar mToolbar;
    private CheckBox mSelectAllCheckBox;
    /**
     * Compared against "0" and "1" in onViewCreated to pick the toolbar title; any other value,
     * including the initial empty string, gives the group title.
     */
    private String starred = "";
    /**
     * Cleared and refilled on every contacts cursor; phone rows then add numbers into these same
     * objects, and the list is the one handed to the final adapter.
     */
    private ArrayList<Contact> contactsToChoose;
    /**
     * Contacts whose rows are currently checked; an item click adds or removes a single contact,
     * select-all rebuilds the whole list.
     */
    private ArrayList<Contact> selectedContacts;
    /**
     * Set twice per load: an empty adapter when the contacts loader is created, then one over
     * contactsToChoose after the phone numbers merge; select-all loops over its count.
     */
    private ContactChooserAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the lists and adapter across configuration changes, so
        // onCreate and the loader restart run once per retained instance.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        contactsToChoose = new ArrayList<>();
        selectedContacts = new ArrayList<>();

        // Runs once per retained instance.
        getLoaderManager().restartLoader(ALL_CONTACTS_QUERY_ID, null, ShareExcelActivityFragment.this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_contact_chooser, container, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mSelectAllCheckBox = (CheckBox) rootView.findViewById(R.id.activity_chooser_checkbox);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_action_back);

        ((ContactChooserActivity) getActivity()).setSupportActionBar(mToolbar);
        ((ContactChooserActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // For example starred "1" titles the screen "Remove From Favorites"; the comparison is on
        // the string, so "01" would fall to the group title.
        if (starred.equals("0"))
        {
            // Set activity title
            ((ContactChooserActivity) getActivity()).getSupportActionBar().setTitle("Add To Favorites");
        }
        else if (starred.equals("1"))
        {
            // Set activity title
            ((ContactChooserActivity) getActivity()).getSupportActionBar().setTitle("Remove From Favorites");
        }
        else
        {
            // Set activity title
            ((ContactChooserActivity) getActivity()).getSupportActionBar().setTitle("Add To Group");
        }

        mSelectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing first means checking all never adds a contact twice, even when some
                // rows were already ticked one by one.
                selectedContacts.clear();

                if (mSelectAllCheckBox.isChecked())
                {
                    // Until the phone load finishes, adapter is the empty one from onCreateLoader,
                    // so this loop runs zero times and nothing is checked.
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        // Check the item
                        getListView().setItemChecked(i, true);
                        // Add item to array list
                        selectedContacts.add((Contact) getListView().getItemAtPosition(i));
                    }
                }
                else
                {
                    for (int i = 0; i < adapter.getCount(); i++)
                    {

                        // Uncheck the item
                        getListView().setItemChecked(i, false);
                        // Remove contact from array list
                        selectedContacts.remove(getListView().getItemAtPosition(i));
                    }
                }
            }
        });

        // Set the mode to multiple choice
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In multiple-choice mode the list flips the row's checked state before calling
                // this listener, so this reads the new state after the tap.
                boolean isItemChecked = getListView().isItemChecked(position);
                Contact contact = (Contact) getListView().getItemAtPosition(position);

                if (isItemChecked)
                {
                    selectedContacts.add(contact);
                }
                else
                {
                    // Removes the first element equal to the tapped contact, so a contact added
                    // twice would need two removals.
                    selectedContacts.remove(contact);
                }
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Stays null for any id other than the two query ids.
        CursorLoader cursorLoader = null;

        if (id == ALL_CONTACTS_QUERY_ID)
        {
            Uri allContactsUri = ContactsQueryInterface.CONTENT_URI;
            adapter = new ContactChooserAdapter(getActivity(), new ArrayList<Contact>());

            // Only contacts with a non-empty display name and at least one phone number are
            // returned, ordered by sort_key.
            cursorLoader = new CursorLoader(getActivity(),
                    allContactsUri,        // Table to query
                    ContactsQueryInterface.PROJECTION,     // Projection to return
                    "display_name<>'' AND has_phone_number=1",         // Only retrieve contacts that have names and phone numbers
                    null,                                       // No selection arguments
                    "sort_key");
        }
        else if (id == PHONE_NUMBERS_QUERY_ID)
        {
            Uri phoneNumbersUri = PhonesQueryInterface.CONTENT_URI;

            // No selection, so every phone row on the device comes back; rows whose lookup key
            // matches no listed contact are skipped in onLoadFinished.
            cursorLoader = new CursorLoader(getActivity(),
                    phoneNumbersUri,
                    PhonesQueryInterface.PROJECTION,
                    null,// No selection criteria.
                    null,// No selection criteria.
                    "sort_key");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == ALL_CONTACTS_QUERY_ID)
        {
            // A fresh cursor, e.g. after a contact changed, refills the list from scratch
            contactsToChoose.clear();

            // Each row becomes a new Contact; the cursor is read forward once from its start.
            while (data.moveToNext())
            {
                Contact newContact = new Contact();

                // Get the contact id
                long id = data.getLong(data.getColumnIndex("_id"));
                newContact.setId(id);

                // Get the contact lookup key
                String lookupKey = data.getString(data.getColumnIndex("lookup"));
                newContact.setLookupKey(lookupKey);

                // Get the contact name
                String name = data.getString(data.getColumnIndex("display_name"));
                newContact.setName(name);

                // Get contact's photo
                String contactPhotoUri = data.getString(data.getColumnIndex("photo_thumb_uri"));

                // A missing thumbnail is stored as an empty string so the contact never holds a
                // null image URI.
                if(contactPhotoUri == null)
                {
                    newContact.setImageUri("");
                }
                else
                {
                    newContact.setImageUri(contactPhotoUri);
                }

                // Check if contact has phone numbers
                int hasContactNumbers = data.getType(data.getColumnIndex("has_phone_number"));

                // This tests the column's storage type, not its value; with the has_phone_number=1
                // selection, rows arriving here hold an integer.
                if (hasContactNumbers == Cursor.FIELD_TYPE_INTEGER)
                {
                    newContact.setHasPhoneNumbers(true);
                }
                else
                {
                    newContact.setHasPhoneNumbers(false);
                }

                // Check if contact is starred or not
                int isContactStarred = data.getInt(data.getColumnIndex("starred"));

                // Any positive starred value counts as starred; zero gives false.
                if (isContactStarred > 0)
                {
                    newContact.setStarred(true);
                }
                else
                {
                    newContact.setStarred(false);
                }

                contactsToChoose.add(newContact);
            }

            // With no contacts the phone query is never started and no filled adapter is set on
            // the list.
            if (data.getCount() > 0 && contactsToChoose.size() > 0)
            {
                // restartLoader, not initLoader, so each new contacts cursor reruns the phone
                // query against the freshly rebuilt contact objects.
                getLoaderManager().restartLoader(PHONE_NUMBERS_QUERY_ID, null, ShareExcelActivityFragment.this);
            }
        }
        else if (loader.getId() == PHONE_NUMBERS_QUERY_ID)
        {
            while (data.moveToNext())
            {
                Contact matchContact = null;

                // Get contact lookup key
                String lookupKey = data.getString(data.getColumnIndex("lookup"));

                // Match the contact
                for (Contact contact : contactsToChoose)
                {
                    // Linear search over all contacts for each phone row; the first contact with
                    // an equal lookup key wins.
                    if (contact != null && contact.getLookupKey().equals(lookupKey))
                    {
                        matchContact = contact;
                        break;
                    }
                }

                // Get the phone number
                String phoneNumber = data.getString(data.getColumnIndex("data1"));

                // Get the phone number type
                int phoneType = data.getInt(data.getColumnIndex("data2"));

                // If match is found
                if (matchContact != null)
                {
                    // Check if the phone number is new or it contains a number that is already present in the contact
                    boolean isPhoneNew = true;
                    // Numbers are compared as exact strings, so "555 1234" and "5551234" are both
                    // kept, while a second identical "5551234" row is dropped.
                    ArrayList<String> currentPhoneNumbers = matchContact.getPhoneNumbers();

                    for (String number : currentPhoneNumbers)
                    {
                        if (number.equals(phoneNumber))
                        {
                            isPhoneNew = false;
                            break;
                        }
                    }

                    // Type and number are appended in the same step, so index i of the type list
                    // pairs with index i of the number list as long as both started aligned.
                    if (isPhoneNew)
                    {
                        // Add phone number type
                        ArrayList<Integer> allPhoneTypes = matchContact.getAllPhoneTypes();
                        allPhoneTypes.add(phoneType);
                        matchContact.setPhoneType(allPhoneTypes);

                        // Add phone number
                        currentPhoneNumbers.add(phoneNumber);
                        matchContact.setPhoneNumbers(currentPhoneNumbers);
                    }
                }
            }

            // Replaces the empty adapter from onCreateLoader; the list shows contacts only once
            // their phone numbers have been merged.
            adapter = new ContactChooserAdapter(getActivity(), contactsToChoose);
            getListView().setAdapter(adapter);
        }
    }

    /**
     * Nothing to release here: values are copied out of the cursors into Contact objects rather
     * than kept as cursor references.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_share_excel, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            // The share action only closes the activity; it does nothing with selectedContacts
            // itself.
            case R.id.action_share:
                getActivity().finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
