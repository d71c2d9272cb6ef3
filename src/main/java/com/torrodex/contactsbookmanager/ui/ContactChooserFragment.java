/*
 * Lets the user pick contacts from a list and, in favorites mode, stars or unstars the chosen
 * ones. onCreate reads the launching intent. A non-default ADD_TO_GROUP_FLAG selects group mode,
 * which loads group-membership rows outside the given group; otherwise the FAVORITE_ACTION extra
 * decides whether unstarred or starred contacts are listed. Each contact query fills
 * contactsToChoose, then a second loader over phone rows attaches numbers by lookup key, and only
 * after that are the adapter attached and the select-all box enabled. Row clicks and the
 * select-all box keep selectedContacts, the Done item and the box in step, and Done runs a
 * background task that rewrites STARRED for each selected contact before the activity finishes.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ContactChooserAdapter;
import com.torrodex.contactsbookmanager.interfaces.ContactsQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.FavoritesQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;

/**------------------------------------------------------------------------------------------------
 * Contact chooser fragment - allows the user to select one or more contacts from all contacts of
 * the phone
 *----------------------------------------------------------------------------------------------*/
public class ContactChooserFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id for the group-mode query; onCreateLoader and onLoadFinished both branch on it to
     * tell this load from the favorites and phones loads.
     */
    private static final int ALL_CONTACTS_QUERY_ID = 15;
    private static final int READ_CONTACTS_PERMISSION_CODE = 2;

    private Toolbar mToolbar;
    private CheckBox mSelectAllCheckBox;
    /**
     * Stays visible from view creation until the phones load has built the adapter, then is
     * hidden.
     */
    private ProgressWheel mProgressWheel;

    /**
     * Shown while the save task runs; its dismissal cancels a still-running task and finishes the
     * activity, and onPostExecute dismisses it.
     */
    private MaterialDialog progressDialog;
    /**
     * Null until the phones load finishes, which is why the select-all box stays disabled until
     * then: its listener reads adapter.getCount().
     */
    private ContactChooserAdapter adapter;
    /**
     * Rebuilt from scratch by each contact load, then filled in place with numbers by the phones
     * load; the adapter shows it in this order, so list positions index into it.
     */
    private ArrayList<Contact> contactsToChoose;
    /**
     * Contacts currently checked; the save task reads it, onCreateOptionsMenu uses its size to set
     * Done, and row clicks re-sort it after each change.
     */
    private ArrayList<Contact> selectedContacts;
    /**
     * Null until the options menu has been created, so every enable or disable call on it checks
     * for null first.
     */
    private MenuItem doneItem;
    private SaveFavoriteStatusTask saveStatusTask;

    /**
     * Holds the ADD_TO_GROUP_FLAG extra; -1 (extra absent) means favorites mode, and any other
     * value means group mode.
     */
    private int mode;

    /**
     * Group whose membership rows are filtered out of the group-mode query; -1 when the intent
     * carries no GROUP_ID.
     */
    private int groupID;
    /**
     * Bound into the favorites query: "0" when adding favorites, "1" when removing them; it stays
     * "" in group mode, which also leaves the toolbar title unchanged below.
     */
    private String starred = "";

    /**--------------------------------------------------------------------------------------------
     * Create a new instance of the fragment
     *------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the lists, the selection and a running save task across
        // configuration changes; the framework then skips onCreate for the kept fragment, so these
        // fields are set once.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        contactsToChoose = new ArrayList<>();
        selectedContacts = new ArrayList<>();

        // A missing extra yields -1, the value later tests use to recognise favorites mode.
        mode = getActivity().getIntent().getIntExtra(ContactsActivity.ADD_TO_GROUP_FLAG, -1);
        groupID = getActivity().getIntent().getIntExtra(ContactsActivity.GROUP_ID, -1);
    }

    /**--------------------------------------------------------------------------------------------
     * Create the fragment's view and set it up
     *------------------------------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_chooser, container, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mSelectAllCheckBox = (CheckBox) rootView.findViewById(R.id.activity_chooser_checkbox);
        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        return rootView;
    }

    /**--------------------------------------------------------------------------------------------
     * Setup the action bar, logic and start loading the contacts
     *------------------------------------------------------------------------------------------*/
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        ((ContactChooserActivity) getActivity()).setSupportActionBar(mToolbar);
        ((ContactChooserActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().setTitle(getString(R.string.title_activity_contact_chooser));

        // Kept disabled until the phones load has built the adapter, since the click listener
        // below calls adapter.getCount().
        mSelectAllCheckBox.setEnabled(false);

        // The selection is cleared and rebuilt from the list, so entries added earlier by row
        // clicks can't linger or be doubled when the box is toggled.
        mSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clear previous data
                selectedContacts.clear();
                // Select or deselect all contacts depending on the state of mSelectAllCheckBox
                if (mSelectAllCheckBox.isChecked()) {
                    // Each row in the loop's range is checked and its Contact copied into the
                    // selection; Done is enabled from the first row on.
                    for (int i = 0; i < adapter.getCount()-1; i++) {
                        getListView().setItemChecked(i, true);
                        selectedContacts.add((Contact) getListView().getItemAtPosition(i));

                        if (doneItem != null) {
                            doneItem.setEnabled(true);
                        }
                    }
                } else {
                    // The selection was already cleared above, so the removes find nothing; the
                    // loop mainly unchecks rows and disables Done.
                    for (int i = 0; i < adapter.getCount()-1; i++) {
                        getListView().setItemChecked(i, false);
                        selectedContacts.remove(getListView().getItemAtPosition(i));

                        if (doneItem != null) {
                            doneItem.setEnabled(false);
                        }
                    }
                }

            }
        });

        // Set the choice mode and start loading the contacts
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // CHOICE_MODE_MULTIPLE toggles the row's checked state before this callback runs, so
        // isItemChecked reports the state the click produced.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                boolean checked = getListView().isItemChecked(position);
                Contact currentContact = (Contact) getListView().getItemAtPosition(position);

                if (checked) {
                    // Add the current contact to selectedContacts
                    selectedContacts.add(currentContact);

                    // Check if all items are checked and make mSelectAllCheckBox checked
                    boolean allChecked = true;
                    // Scans every position, e.g. with 3 contacts and rows 0 and 1 already checked,
                    // checking row 2 leaves allChecked true and ticks the select-all box.
                    for (int j = 0; j < contactsToChoose.size(); j++) {
                        if (!getListView().isItemChecked(j)) {
                            allChecked = false;
                            break;
                        }
                    }if (allChecked) {
                        mSelectAllCheckBox.setChecked(true);
                    }

                    if (doneItem != null) {
                        doneItem.setEnabled(true);
                    }
                } else {
                    // Removal relies on Contact equality, so it takes out the matching entry added
                    // when the row was checked.
                    selectedContacts.remove(currentContact);

                    // Check if all items are unchecked and make mSelectAllCheckBox unchecked
                    boolean allUnChecked = true;
                    // The select-all box and Done are cleared only when no row at all remains
                    // checked; unchecking one of several checked rows leaves both as they are.
                    for (int k = 0; k < contactsToChoose.size(); k++) {
                        if (getListView().isItemChecked(k)) {
                            allUnChecked = false;
                            break;
                        }
                    }
                    if (allUnChecked) {
                        mSelectAllCheckBox.setChecked(false);

                        if (doneItem != null) {
                            doneItem.setEnabled(false);
                        }
                    }
                }

                // Sort the results
                Collections.sort(selectedContacts);
            }
        });

        // Group mode restarts its loader so a fresh query runs each time; favorites mode uses
        // initLoader, which after a rotation reuses the existing loader and redelivers its cursor.
        if (mode != -1) {
            getLoaderManager().restartLoader(ALL_CONTACTS_QUERY_ID, null, this);
        } else {
            // ADD is the default, so a missing FAVORITE_ACTION lists unstarred contacts for
            // adding.
            int action = getActivity().getIntent().getIntExtra(ContactsActivity.FAVORITE_ACTION, ContactsActivity.ADD);
            if (action == ContactsActivity.ADD) {
                starred = "0";
            } else {
                starred = "1";
            }
            getLoaderManager().initLoader(FavoritesQueryInterface.QUERY_ID, null, this);
        }

        // In group mode starred is still "", so neither branch runs and the title set above stays.
        if (starred.equals("0")) {
            ((ContactChooserActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.add_favorites_title));
        } else if (starred.equals("1")) {
            ((ContactChooserActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.remove_favorites_title));
        }
    }

    /**--------------------------------------------------------------------------------------------
     * Create the data loader
     *------------------------------------------------------------------------------------------*/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than the three handled here.
        CursorLoader loader = null;

        if (id == ALL_CONTACTS_QUERY_ID) {
            // Matches group-membership data rows whose group row id differs from groupID and whose
            // contact has a non-empty display name and a phone number; groupID is bound as its
            // decimal string, so 7 becomes "7".
            String selection = Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + " != ?" + " AND display_name<>'' AND has_phone_number=1";
            loader = new CursorLoader(getActivity(),
                    Data.CONTENT_URI,
                    ContactsQueryInterface.PROJECTION,
                    selection,
                    new String[]{GroupMembership.CONTENT_ITEM_TYPE, "" + groupID},
                    Contacts.SORT_KEY_PRIMARY);
        } else  if (id == FavoritesQueryInterface.QUERY_ID) {
            // Only the starred value is bound; "0" yields unstarred contacts and "1" starred ones,
            // both limited to named contacts with phone numbers and sorted by the primary sort
            // key.
            loader = new CursorLoader(getActivity(),
                    FavoritesQueryInterface.CONTENT_URI,
                    FavoritesQueryInterface.PROJECTION,
                    Contacts.DISPLAY_NAME + "<>''" + " AND " + Contacts.HAS_PHONE_NUMBER + "=1" + " AND " + Contacts.STARRED + "=?",
                    new String[]{starred},
                    Contacts.SORT_KEY_PRIMARY);
        } else if (id == PhonesQueryInterface.QUERY_ID) {
            // No selection, so every row the phones URI returns is read; rows are tied to loaded
            // contacts afterwards by lookup key.
            loader = new CursorLoader(getActivity(),
                    PhonesQueryInterface.CONTENT_URI,
                    PhonesQueryInterface.PROJECTION,
                    null,
                    null,
                    Contacts.SORT_KEY_PRIMARY);
        }

        return loader;
    }

    /**--------------------------------------------------------------------------------------------
     * Process the data from the loader
     *------------------------------------------------------------------------------------------*/
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

        if (loader.getId() == ALL_CONTACTS_QUERY_ID) {
            // Put all contacts in contactsToChoose
            contactsToChoose.clear();
            while (data.moveToNext()) {
                Contact currentContact = new Contact();
                long id = data.getLong(data.getColumnIndex(CommonDataKinds.Contactables._ID));
                currentContact.setId(id);
                String lookupKey = data.getString(data.getColumnIndex(CommonDataKinds.Contactables.LOOKUP_KEY));
                currentContact.setLookupKey(lookupKey);
                String contactName = data.getString(data.getColumnIndex(CommonDataKinds.Contactables.DISPLAY_NAME));
                currentContact.setName(contactName);
                String uri = data.getString(data.getColumnIndex(CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI));
                // A missing thumbnail is stored as "", so a contact never carries a null image
                // uri.
                if (uri == null) {
                    currentContact.setImageUri("");
                } else {
                    currentContact.setImageUri(uri);
                }
                // Decided from the column's storage type, not its value: an integer cell gives
                // true, and any other type, such as null, gives false.
                int hasPhoneNumber = data.getType(data.getColumnIndex(CommonDataKinds.Contactables.HAS_PHONE_NUMBER));
                if (hasPhoneNumber == Cursor.FIELD_TYPE_INTEGER) {
                    currentContact.setHasPhoneNumbers(true);
                } else {
                    currentContact.setHasPhoneNumbers(false);
                }
                currentContact.setStarred(true);
                contactsToChoose.add(currentContact);
            }
            
            // With no rows the list is never built, and the dialog below closes the activity
            // whether its button is pressed or it is dismissed.
            if (data.getCount() > 0 && contactsToChoose.size() > 0) {
                // Start loading phone numbers - the next loader will also display the contacts
                getLoaderManager().restartLoader(PhonesQueryInterface.QUERY_ID, null, this);
            } else {
                // Display message indicating that there are no contacts
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.no_contacts_text) + getString(R.string.add_text).toLowerCase())
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                getActivity().finish();
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                getActivity().finish();
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .build().show();
            }
        } else if (loader.getId() == FavoritesQueryInterface.QUERY_ID) {
            // Put all favorites in contactsToChoose. After a rotation initLoader hands back the
            // cursors already read, so this one and the phones one are read from the start.
            contactsToChoose.clear();
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                Contact currentContact = new Contact();
                long id = data.getLong(data.getColumnIndex(CommonDataKinds.Contactables._ID));
                currentContact.setId(id);
                String lookupKey = data.getString(data.getColumnIndex(CommonDataKinds.Contactables.LOOKUP_KEY));
                currentContact.setLookupKey(lookupKey);
                String contactName = data.getString(data.getColumnIndex(CommonDataKinds.Contactables.DISPLAY_NAME));
                currentContact.setName(contactName);
                String uri = data.getString(data.getColumnIndex(CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI));
                if (uri == null) {
                    currentContact.setImageUri("");
                } else {
                    currentContact.setImageUri(uri);
                }
                int hasPhoneNumber = data.getType(data.getColumnIndex(CommonDataKinds.Contactables.HAS_PHONE_NUMBER));
                if (hasPhoneNumber == Cursor.FIELD_TYPE_INTEGER) {
                    currentContact.setHasPhoneNumbers(true);
                } else {
                    currentContact.setHasPhoneNumbers(false);
                }
                currentContact.setStarred(true);
                contactsToChoose.add(currentContact);
            }

            // Unlike group mode, this uses initLoader, so after a rotation the phones cursor
            // already loaded is delivered again rather than queried anew.
            if (data.getCount() > 0 && contactsToChoose.size() > 0) {
                getLoaderManager().initLoader(PhonesQueryInterface.QUERY_ID, null, this);
            } else {
                // Display message indicating that there are no contacts
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.no_contacts_text) + getString(R.string.add_text).toLowerCase())
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                getActivity().finish();
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                getActivity().finish();
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .build().show();
            }
        } else if (loader.getId() == PhonesQueryInterface.QUERY_ID) {
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                // The matching contact is found by a linear scan of contactsToChoose for each
                // phone row, so the cost grows with phones times contacts; phone rows whose lookup
                // key matches no listed contact are skipped.
                Contact currentContact = null;

                // Get the lookup key of the current phone row
                String lookupKey = data.getString(data.getColumnIndex(Data.LOOKUP_KEY));

                // Find the current contact in the ArrayList
                for (Contact contact : contactsToChoose) {
                    if (contact != null) {
                        // Assumes each listed contact has a non-null lookup key, since equals is
                        // called on the stored key.
                        if (contact.getLookupKey().equals(lookupKey)) {
                            currentContact = contact;
                            break;
                        }

                    }
                }

                // Get the current phone details if an object has been found
                if (currentContact != null) {
                    // For phone rows, DATA1 holds the number, DATA2 the type and DATA3 the custom
                    // label.
                    String phone = data.getString(data.getColumnIndex(Data.DATA1));
                    int phoneType = data.getInt(data.getColumnIndex(Data.DATA2));

                    ArrayList<Integer> allPhoneTypes = currentContact.getAllPhoneTypes();
                    // Types and numbers are appended once per matched row in the same order, so
                    // entry i of the type list describes entry i of the number list; labels are
                    // appended only for TYPE_CUSTOM rows, so that list can be shorter.
                    allPhoneTypes.add(phoneType);

                    if (phoneType == CommonDataKinds.Phone.TYPE_CUSTOM) {
                        String customLabel = data.getString(data.getColumnIndex(Data.DATA3));

                        ArrayList<String> customPhoneLabels = currentContact.getCustomPhoneLabels();
                        customPhoneLabels.add(customLabel);
                        currentContact.setCustomPhoneLabels(customPhoneLabels);
                    }

                    // Save all phone types for the current contact
                    currentContact.setPhoneType(allPhoneTypes);

                    // Get all phone numbers for the current contact
                    ArrayList<String> phoneNumber = currentContact.getPhoneNumbers();
                    phoneNumber.add(phone);
                    currentContact.setPhoneNumbers(phoneNumber);
                }
            }

            // Apply all loaded data into the adapter and connect it with getListView()
            adapter = new ContactChooserAdapter(getActivity(), contactsToChoose);
            getListView().setAdapter(adapter);
            mSelectAllCheckBox.setEnabled(true);
            mProgressWheel.setVisibility(View.GONE);
        }

    }

    /**
     * Nothing needs releasing: every row is copied into Contact objects in onLoadFinished and no
     * cursor is kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact_chooser, menu);
        // Cached so the click listeners can enable or disable Done later.
        doneItem = menu.findItem(R.id.action_done);

        // After a rotation the retained selection decides whether Done starts enabled.
        if (selectedContacts.size() > 0) {
            doneItem.setEnabled(true);
        } else {
            doneItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // Finish the activity without doing anything
                getActivity().finish();
                break;

            case R.id.action_done:
                // Only favorites mode acts on Done; in group mode the press goes straight to the
                // superclass call.
                if (mode == -1) {
                    // Start processing the selected items
                    progressDialog = new MaterialDialog.Builder(getActivity())
                            .progress(true, 0)
                            .content(getString(R.string.indeterminate_progress_dialog_wait_text))
                            .autoDismiss(false)
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                // Fires both when onPostExecute dismisses the dialog and when the
                                // user backs out of it; a task that is still RUNNING gets
                                // cancel(true), and the activity is finished either way.
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Cancel the task and finish the activity
                                    if (saveStatusTask != null) {
                                        if (saveStatusTask.getStatus() == AsyncTask.Status.RUNNING) {
                                            saveStatusTask.cancel(true);
                                        }
                                    }

                                    // Finish the activity
                                    getActivity().finish();
                                }
                            })
                            .build();
                    // With autoDismiss off and outside touches ignored, the dialog stays until the
                    // task ends or the user dismisses it with back.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // A fresh task is created on each press because an AsyncTask instance can
                    // execute only once.
                    saveStatusTask = new SaveFavoriteStatusTask();
                    saveStatusTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the opposite of the listed starred value for each selected contact, off the main
     * thread; it reads the fragment's selectedContacts and starred fields directly.
     */
    private class SaveFavoriteStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            int changeValue;
            // In add mode starred is "0", so changeValue is 1 and each chosen contact becomes a
            // favorite; in remove mode "1" gives 0.
            if (starred.equals("0")) {
                changeValue = 1;
            } else {
                changeValue = 0;
            }

            // Stops once the dialog's dismissal has cancelled the task and finished the activity.
            for (int i = 0; i < selectedContacts.size() && !isCancelled(); i++) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(Contacts.STARRED, changeValue);

                // Rows are matched by contact id, so a contact sharing the name keeps its value.
                getActivity().getContentResolver().update(Contacts.CONTENT_URI, contentValues, Contacts._ID + "= ?", new String[]{String.valueOf(selectedContacts.get(i).getId())});
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissing runs the dialog's listener, which also finishes the activity.
            progressDialog.dismiss();
            getActivity().finish();
        }
    }

}
