package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.FavoriteContactsAdapter;
import com.torrodex.contactsbookmanager.interfaces.FavoritesQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.torrodex.contactsbookmanager.utils.CustomMaterialDialogs;
import com.melnykov.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import static android.provider.ContactsContract.CommonDataKinds.Phone.LABEL;
import static android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE;
import static android.provider.ContactsContract.Contacts.DISPLAY_NAME;
import static android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER;
import static android.provider.ContactsContract.Contacts.LOOKUP_KEY;
import static android.provider.ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;
import static android.provider.ContactsContract.Contacts.STARRED;
import static android.provider.ContactsContract.Contacts._ID;

/**
 * Lists the starred contacts. Loading runs in two steps: the starred contacts first, then every
 * phone row, and only the second step attaches the adapter. Clicks from that adapter come back
 * through onClick.
 */
public class FavoritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                           FavoriteContactsAdapter.ContactClickListener
{
    // Constants
    private static final int FAVORITE_CONTACTS_QUERY_ID = 2;
    private static final int FAVORITE_NUMBERS_QUERY_ID = 3;
    private static final int READ_CONTACTS_PERMISSION_CODE = 4;
    private static final int CALL_PHONE_PERMISSION_CODE = 5;

    // Widgets and views
    private RecyclerView mRecyclerView;
    private ProgressWheel mProgressWheel;
    private FloatingActionButton fab;
    private TextView mEmptyView;
    private Button mReloadButton;
    private MenuItem mOverflowMenuItem;

    private SearchView searchView;
    private String mSearchTerm;

    // Other objects and variables
    private Typeface regularTypeface;
    private Contact longClickedContact;
    private FavoriteContactsAdapter adapter;
    private ArrayList<Contact> favoriteContacts;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        favoriteContacts = new ArrayList<>();
        // The font asset is loaded once per fragment creation and reused for the empty view.
        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AppTypeface-Regular.ttf");

        // Restore saved search term if previously saved
        if(savedInstanceState != null)
        {
            // The term is present only if onSaveInstanceState stored a non-empty query.
            // onCreateOptionsMenu then puts it back into the SearchView.
            mSearchTerm = savedInstanceState.getString(SearchManager.QUERY);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel_favorites);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.favorites_recycler_view);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mEmptyView = (TextView) rootView.findViewById(R.id.favorites_empty_view);
        mReloadButton = (Button) rootView.findViewById(R.id.favorites_reload_button);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // use this setting to improve performance if the changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Add horizontal divider between favorites
        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getActivity())
                        .margin(convertDPToPx(72), 0)
                        .build());

        // Attach the FAB to the recyclerview so that it reacts to scrolling
        fab.attachToRecyclerView(mRecyclerView);

        // Add click behaviour to the FAB
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Launch the intent to add a new favorite contact
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    if(getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent intent = new Intent(getActivity(), ContactChooserActivity.class);
                        // The add path sends 0 here, and the remove-favorites menu item sends 1
                        // under the same key. That value is the only difference between the two
                        // launches.
                        intent.putExtra(ContactsActivity.FAVORITE_ACTION, ContactsActivity.ADD);
                        startActivity(intent);
                    }
                    else
                    {
                        // The dialog cannot be dismissed by an outside touch. Pressing OK is the
                        // path that issues the permission request.
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.contacts_text))
                                .content(getString(R.string.permission_read_contacts_request))
                                .callback(new MaterialDialog.ButtonCallback()
                                {
                                    @Override
                                    public void onNeutral(MaterialDialog dialog)
                                    {
                                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                        {
                                            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                                                    READ_CONTACTS_PERMISSION_CODE);
                                        }
                                    }
                                })
                                .neutralText(getString(R.string.dialog_ok_text))
                                .canceledOnTouchOutside(false)
                                .build();

                        dialog.show();
                    }
                }
                else
                {
                    Intent intent = new Intent(getActivity(), ContactChooserActivity.class);
                    intent.putExtra(ContactsActivity.FAVORITE_ACTION, ContactsActivity.ADD);
                    startActivity(intent);
                }
            }
        });

        fab.setColorNormal(getResources().getColor(R.color.accent_color));
        fab.setColorPressed(getResources().getColor(R.color.accent_color_dark));

        // Query the Contacts API to get the favorite contacts
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if(getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED)
            {
                // restartLoader discards any earlier loader with this ID, so each call to this
                // method runs a fresh query instead of reusing old results.
                getLoaderManager().restartLoader(FAVORITE_CONTACTS_QUERY_ID, null, this);
            }
            else
            {
                // No query is started here. The empty view asks for the permission, and the button
                // re-requests it.
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);
                mEmptyView.setText(R.string.permission_read_contacts_request);
                mReloadButton.setVisibility(View.VISIBLE);
                mReloadButton.setText(R.string.permission_grant_button);
                mReloadButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                                READ_CONTACTS_PERMISSION_CODE);
                    }
                });
                mProgressWheel.setVisibility(View.GONE);
            }
        }
        else
        {
            getLoaderManager().restartLoader(FAVORITE_CONTACTS_QUERY_ID, null, this);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Any ID other than the two query constants yields a null loader.
        CursorLoader loader = null;

        // Queries the favorite contacts from the Contacts API
        if(id == FAVORITE_CONTACTS_QUERY_ID)
        {
            mProgressWheel.setVisibility(View.VISIBLE);
            // Rows with an empty display name or without a phone number are excluded. The starred
            // flag is bound as "1" through the selection arguments. Rows are ordered by the
            // provider's sort_key column.
            loader = new CursorLoader(
                                        getActivity(),  // Just like a query with the content resolver, we need a valid context
                                        FavoritesQueryInterface.CONTENT_URI,   // The content URI of the table (contacts)
                                        FavoritesQueryInterface.PROJECTION,   // The columns to return for each row
                                        DISPLAY_NAME + "<>''" + " AND " + HAS_PHONE_NUMBER + "=1" + " AND " +
                                                STARRED + "=?",  // Named contacts with phone numbers and a starred flag
                                        new String[] { "1" },  // The "1" refers to starred contacts
                                        "sort_key"  // The default return order
                );
        }
        // Queries all the favorite contact numbers from the Contacts API
        else if(id == FAVORITE_NUMBERS_QUERY_ID)
        {
            // No selection is given, so every phone row on the device is returned. Matching to
            // favorites happens in onLoadFinished.
            loader = new CursorLoader(
                    getActivity(),  // Just like a query with the content resolver, we need a valid context
                    PhonesQueryInterface.CONTENT_URI,   // The content URI of the table (phones)
                    PhonesQueryInterface.PROJECTION,   // The columns to return for each row
                    null,  // Return all phone numbers
                    null,  // No selection arguments
                    "sort_key"  // The default return order
            );
        }

        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Get all the favorite contacts
        if(loader.getId() == FAVORITE_CONTACTS_QUERY_ID)
        {
            // For each contact in the contacts table, add the name to the list
            // First, clear the contacts list and adapter
            favoriteContacts.clear();
            // The adapter is dropped now, and its rows with it, and rebuilt only in the numbers
            // branch. If the contacts come back empty, no new adapter is ever created.
            adapter = null;
            mRecyclerView.setAdapter(null);

            while (data.moveToNext())
            {
                Contact newContact = new Contact();

                // Get the contact ID
                long contactID = data.getLong(data.getColumnIndex(_ID));
                newContact.setId(contactID);

                // Get the contact lookup key
                String lookupKey = data.getString(data.getColumnIndex(LOOKUP_KEY));
                newContact.setLookupKey(lookupKey);

                // Get the contact display name
                String name = data.getString(data.getColumnIndex(DISPLAY_NAME));
                newContact.setName(name);

                // Get the contact photo thumbnail uri
                String imageUri = data.getString(data.getColumnIndex(PHOTO_THUMBNAIL_URI));
                // A missing thumbnail is stored as an empty string rather than null.
                if(imageUri == null)
                {
                    newContact.setImageUri("");
                }
                else
                {
                    newContact.setImageUri(imageUri);
                }

                // Get whether the contact has phone numbers or not
                int hasContactNumbers = data.getType(data.getColumnIndex(HAS_PHONE_NUMBER));
                if(hasContactNumbers == Cursor.FIELD_TYPE_INTEGER)
                {
                    newContact.setHasPhoneNumbers(true);
                }
                else
                {
                    newContact.setHasPhoneNumbers(false);
                }

                // Every row here came from the starred-only query, so the flag is set without
                // reading the column.
                newContact.setStarred(true);

                favoriteContacts.add(newContact);
            }

            // Both counts are zero together here. Every cursor row adds exactly one contact.
            if(data.getCount() > 0 && favoriteContacts.size() > 0)
            {
                // Show the app overflow menu
                mEmptyView.setVisibility(View.GONE);
                // Re-enables the menu in case an earlier empty result turned it off.
                setHasOptionsMenu(true);

                // Get the numbers for all favorite contacts
                getLoaderManager().restartLoader(FAVORITE_NUMBERS_QUERY_ID, null, this);
            }
            else
            {
                // Hide the progress wheel
                mProgressWheel.setVisibility(View.GONE);

                // Show a text view that there are no favorite contacts
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);

                // Hide the RV
                mRecyclerView.setAdapter(null);

                // Hide the app menu over filtering contacts
                setHasOptionsMenu(false);
            }
        }
        // Get the numbers for all favorite contacts
        else if(loader.getId() == FAVORITE_NUMBERS_QUERY_ID)
        {
            // The phone query is unfiltered, so rows belonging to non-favorite contacts also
            // arrive here. They are dropped when no lookup key matches. The cost grows with the
            // number of phone rows times the number of favorites.
            while (data.moveToNext())
            {
                // Find a matching contact with the given lookup key
                String lookupKey = data.getString(data.getColumnIndex(LOOKUP_KEY));
                Contact matchContact = null;

                // A match needs getLookupKey() to be non-null on every stored contact, because it
                // is the receiver of equals.
                for(Contact contact : favoriteContacts)
                {
                    // If there is a matching lookup key then we have a match for the contact
                    if(contact != null && contact.getLookupKey().equals(lookupKey))
                    {
                        matchContact = contact;
                        break;
                    }
                }

                // Add the number to the contact
                if(matchContact != null)
                {
                    // These columns are read only after a match, so rows for other contacts never
                    // touch NUMBER, TYPE or LABEL.
                    String phoneNumber = data.getString(data.getColumnIndex(NUMBER));
                    int phoneType = data.getInt(data.getColumnIndex(TYPE));

                    // A contact may have duplicate numbers (though very rare) so check to ensure that
                    // the number to add does not already exist in the contact phone number list
                    boolean isPhoneNew = true;
                    ArrayList<String> currentPhoneList = matchContact.getPhoneNumbers();

                    for(String contactPhoneNumber : currentPhoneList)
                    {
                        if(contactPhoneNumber.equals(phoneNumber))
                        {
                            isPhoneNew = false;
                            break;
                        }
                    }

                    if(isPhoneNew)
                    {
                        // The types list grows only together with the numbers list, so both stay
                        // index-aligned. Each type at index i belongs to the number at index i.
                        ArrayList<Integer> phoneTypes = matchContact.getAllPhoneTypes();
                        phoneTypes.add(phoneType);

                        // Type 0 is the Phone TYPE_CUSTOM value. Labels are appended only for
                        // these, so the label list holds one entry per custom-typed number, in
                        // arrival order, and is not aligned with the numbers list.
                        if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                        {
                            String customLabel = data.getString(data.getColumnIndex(LABEL));
                            ArrayList<String> allCustomLabels = matchContact.getCustomPhoneLabels();
                            allCustomLabels.add(customLabel);
                            matchContact.setCustomPhoneLabels(allCustomLabels);
                        }

                        matchContact.setPhoneType(phoneTypes);
                        currentPhoneList.add(phoneNumber);
                        matchContact.setPhoneNumbers(currentPhoneList);
                    }
                }
            }

            // Set the adapter on the RecyclerView
            adapter = new FavoriteContactsAdapter(getActivity(), favoriteContacts);
            // This fragment receives every row click, long click and button click from the new
            // adapter.
            adapter.setClickListener(this);

            // Add the adapter to the recyclerview
            mRecyclerView.setAdapter(adapter);

            // Hide the progress wheel
            mProgressWheel.setVisibility(View.GONE);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Nothing goes here
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.menu_contacts_favorites, menu);

        // Get the overflow menu item
        mOverflowMenuItem = menu.findItem(R.id.overflow);

        // Add functionality for the search menu item
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search item's action view must be an android.widget.SearchView, or this cast fails.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Closing the search shows the activity's tab host again if it was hidden.
                if (((ContactsActivity) getActivity()).tabHost.getVisibility() == View.GONE)
                {
                    ((ContactsActivity) getActivity()).tabHost.setVisibility(View.VISIBLE);
                }

                // Returning false lets the SearchView carry on with its default close behaviour.
                return false;
            }
        });

        // Add a query text listener for the search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // Returning true consumes the submit, so the SearchView does not fire its default
                // search intent. Filtering happens only on text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Filter the contacts based on the query text
                mSearchTerm = s;

                // This runs the adapter's filter
                if (mRecyclerView.getAdapter() != null)
                {
                    ((FavoriteContactsAdapter) mRecyclerView.getAdapter()).getFilter().filter(mSearchTerm);
                }

                return true;
            }
        });

        // Check and set restored search term
        if (mSearchTerm != null)
        {
            // Passing false means the query is not submitted. Only the text-change listener fires,
            // so the stored term is applied as a filter once an adapter exists.
            searchView.setQuery(mSearchTerm, false);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An empty or null term is not saved. After a restore, mSearchTerm then stays null and no
        // query is set.
        if (!TextUtils.isEmpty(mSearchTerm))
        {
            outState.putString(SearchManager.QUERY, mSearchTerm);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId())
        {
            case R.id.menu_remove_favorites:
            {
                // Get the contact to unfavorite from the contact list
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    if(getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent intent = new Intent(getActivity(), ContactChooserActivity.class);
                        intent.putExtra(ContactsActivity.FAVORITE_ACTION, ContactsActivity.REMOVE);
                        startActivity(intent);
                    }
                    else
                    {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.contacts_text))
                                .content(getString(R.string.permission_read_contacts_request))
                                .callback(new MaterialDialog.ButtonCallback()
                                {
                                    @Override
                                    public void onNeutral(MaterialDialog dialog)
                                    {
                                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                        {
                                            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                                                    READ_CONTACTS_PERMISSION_CODE);
                                        }
                                    }
                                })
                                .neutralText(getString(R.string.dialog_ok_text))
                                .canceledOnTouchOutside(false)
                                .build();

                        dialog.show();
                    }
                }
                else
                {
                    Intent intent = new Intent(getActivity(), ContactChooserActivity.class);
                    intent.putExtra(ContactsActivity.FAVORITE_ACTION, ContactsActivity.REMOVE);
                    startActivity(intent);
                }
            }
        }

        // This case does not return, so every item, including remove-favorites, also reaches the
        // default handling, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v, int position, boolean isLongClick)
    {
        if(isLongClick == true)
        {
            // If the click is a long click then open a dialog menu for the contact
            this.longClickedContact = this.adapter.getItem(position);

            MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(),
                                                adapter.getItem(position).getName(), R.array.favorites_menu);

            MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback()
            {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.STARRED, 0);
                    // Clears the starred flag of the pressed contact, matched by its id. The list
                    // is then queried again.
                    getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                                                            _ID + "= ?",
                                                            new String[] {String.valueOf(longClickedContact.getId())});

                    // Restart the contacts API query callback
                    getLoaderManager().restartLoader(FAVORITE_CONTACTS_QUERY_ID, null, FavoritesFragment.this);
                }
            }).build();

            dialog.show();
        }
        // The user clicked a button in the contact RV
        else
        {
            // If the user clicked the call button then show a dialog for the contact phone nos
            // unless there is just one number, then open the phone app
            if(v.getId() == R.id.call_button)
            {
                final Contact contact = adapter.getItem(position);

                // With more than one number, the user picks one from a dialog; otherwise the
                // single number is used directly.
                if(contact.getPhoneNumbers().size() > 1)
                {
                    String [] phones = new String[contact.getPhoneNumbers().size()];

                    // Get all the phone numbers for the contact to display in a new dialog
                    for(int i = 0; i < contact.getPhoneNumbers().size(); i++)
                    {
                        phones[i] = contact.getPhoneNumbers().get(i);
                    }

                    MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(),
                                                    getString(R.string.contact_call_text) + contact.getName(),
                                                    phones);

                    MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback()
                    {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                        {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + text.toString()));

                            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                            {
                                // On API 23 and later, ACTION_CALL needs CALL_PHONE at runtime.
                                // Without it, only the request is made and no call starts.
                                if(getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                                        PackageManager.PERMISSION_GRANTED)
                                {
                                    startActivity(callIntent);
                                }
                                else
                                {
                                    requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                                            CALL_PHONE_PERMISSION_CODE);
                                }
                            }
                            else
                            {
                                startActivity(callIntent);
                            }
                        }
                    }).build();

                    dialog.show();
                }
                else
                {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // Index 0 needs at least one attached number. The contacts query admits only
                    // rows with HAS_PHONE_NUMBER=1.
                    callIntent.setData(Uri.parse("tel:" + adapter.getItem(position).getPhoneNumbers().get(0)));

                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    {
                        if(getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                                PackageManager.PERMISSION_GRANTED)
                        {
                            startActivity(callIntent);
                        }
                        else
                        {
                            requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                                    CALL_PHONE_PERMISSION_CODE);
                        }
                    }
                    else
                    {
                        startActivity(callIntent);
                    }
                }
            }
            // If the user clicked the message button then open the messaging app for the contact
            else if(v.getId() == R.id.email_button)
            {
                final Contact contact = adapter.getItem(position);

                if(contact.getPhoneNumbers().size() > 1)
                {
                    String [] phones = new String[contact.getPhoneNumbers().size()];

                    // Get all the phone numbers for the contact to display in a new dialog
                    for(int i = 0; i < contact.getPhoneNumbers().size(); i++)
                    {
                        phones[i] = contact.getPhoneNumbers().get(i);
                    }

                    MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(),
                                                        getString(R.string.contact_message_to_text) + contact.getName(),
                                                        phones);

                    MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback()
                    {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                        {
                            // ACTION_VIEW with an sms: URI hands the number to a messaging app,
                            // which is why this path has no permission check.
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("sms:" + text.toString()));
                            startActivity(sendIntent);
                        }
                    }).build();

                    dialog.show();
                }
                else
                {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:" + adapter.getItem(position).getPhoneNumbers().get(0)));
                    startActivity(sendIntent);
                }
            }
            // Otherwise show the details screen
            else
            {
                final Contact clickedContact = adapter.getItem(position);

                // Show the screen to view contact details
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                // The whole Contact, including its attached numbers, goes to the details screen in
                // the extras.
                intent.putExtra("contact_details", clickedContact);
                startActivity(intent);
            }
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Clearing the term here means that, whenever onSaveInstanceState runs after this, its
        // isEmpty check skips saving it.
        mSearchTerm = "";
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Truncates toward zero rather than rounding. For 72 dp at density 2.0 this gives 144 px, and
     * at density 1.33 it gives 95.76, stored as 95.
     */
    public int convertDPToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        if(requestCode == READ_CONTACTS_PERMISSION_CODE)
        {
            // The results are empty when the request was cancelled
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Recreating the activity runs onActivityCreated again. This time the permission
                // check passes and the favorites query starts.
                getActivity().recreate();
            }
            else
            {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                // Shows the same permission prompt as onActivityCreated does when the permission
                // is missing. The button lets the user ask again.
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);
                mEmptyView.setText(R.string.permission_read_contacts_request);
                mReloadButton.setVisibility(View.VISIBLE);
                mReloadButton.setText(R.string.permission_grant_button);
                mReloadButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                                READ_CONTACTS_PERMISSION_CODE);
                    }
                });
                mProgressWheel.setVisibility(View.GONE);
            }
        }
        else if(requestCode == CALL_PHONE_PERMISSION_CODE)
        {
            // A grant only shows a toast; the call that triggered the request is not placed. The
            // user has to tap again.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Request codes this fragment does not own go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
