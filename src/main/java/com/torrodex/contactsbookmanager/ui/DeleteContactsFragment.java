/*
 * Lists the contacts that have a display name and a phone number, lets the user tick some or all
 * of them, and deletes the ticked ones after a confirmation. Loading takes two loader rounds: the
 * contacts query fills contactsToChoose, and once it finishes a phone query attaches numbers to
 * those contacts by lookup key, and only then is the adapter set and the wheel hidden. The click
 * listeners keep selectedContacts in step with the list's checked rows and switch the delete menu
 * item on or off. Confirming shows a progress dialog and runs DeleteContactsAsyncTask, which
 * removes each selected contact and then closes the activity.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

public class DeleteContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private Toolbar mToolbar;
    private ProgressWheel mProgressWheel;
    private CheckBox mSelectAllCheckBox;
    /**
     * Holds every loaded contact in sort_key order; the adapter is built on this list, and the
     * item-click loops use its size as the number of rows to inspect.
     */
    private ArrayList<Contact> contactsToChoose;
    private ContactChooserAdapter adapter;
    /**
     * Loader id of the contacts query; onCreateLoader and onLoadFinished choose their branch by
     * id, so it must differ from PhonesQueryInterface.QUERY_ID.
     */
    private static final int ALL_CONTACTS_QUERY_ID = 18;
    /**
     * The contacts currently ticked: the confirm dialog counts them, the progress bar's maximum is
     * their number, and the task deletes exactly these.
     */
    private ArrayList<Contact> selectedContacts;
    /**
     * Stays null until onCreateOptionsMenu has run, which is why every listener checks it before
     * enabling or disabling.
     */
    private MenuItem deleteMenuItem;
    /**
     * Created in the confirm callback and then used by the task's progress and completion
     * callbacks, so it must exist before the task starts.
     */
    private MaterialDialog progressDialog;
    /**
     * Kept so that the progress dialog's dismiss listener can cancel a deletion that is still
     * running.
     */
    private DeleteContactsAsyncTask deleteContactsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps both lists, the selection and the task reference across a
        // rotation, while onCreateView and onViewCreated build fresh views for them.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        contactsToChoose = new ArrayList<>();
        selectedContacts = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_contact_chooser, container, false);
        mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mSelectAllCheckBox = (CheckBox) rootView.findViewById(R.id.activity_chooser_checkbox);
        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The next lines cast the host to DeleteContactsActivity, so the fragment can only live in
        // that activity; its toolbar becomes the action bar with an up arrow and this screen's
        // title.
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        ((DeleteContactsActivity) getActivity()).setSupportActionBar(mToolbar);
        ((DeleteContactsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DeleteContactsActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_activity_delete_contacts));
        mSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is rebuilt on every click, so select-all cannot add the same
                // contact twice. The list counts no rows until the contacts have loaded.
                selectedContacts.clear();
                // Ticking marks the visited rows and adds their contacts; delete is enabled inside
                // the loop, so it changes only when at least one row is visited.
                if (mSelectAllCheckBox.isChecked()) {
                    for (int i = 0; i < getListView().getCount() - 1; i++) {
                        getListView().setItemChecked(i, true);
                        selectedContacts.add((Contact) getListView().getItemAtPosition(i));
                        if (deleteMenuItem != null) {
                            deleteMenuItem.setEnabled(true);
                        }
                    }
                } else {
                    // Unticking clears the visited rows and disables delete, again only when the
                    // loop visits a row.
                    for (int i = 0; i < getListView().getCount() - 1; i++) {
                        getListView().setItemChecked(i, false);
                        selectedContacts.remove(getListView().getItemAtPosition(i));
                        if (deleteMenuItem != null) {
                            deleteMenuItem.setEnabled(false);
                        }
                    }
                }
            }
        });
        // Multiple-choice mode makes the list keep a checked state per row, and it has already
        // toggled the clicked row before onItemClick runs.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the state after the toggle, so true means the row was just ticked.
                boolean isChecked = getListView().isItemChecked(position);
                Contact contact = (Contact) getListView().getItemAtPosition(position);
                if (isChecked) {
                    selectedContacts.add(contact);
                    // The select-all box is ticked only once every row from 0 to size-1 is
                    // checked: with three contacts and rows 0 and 2 checked, ticking row 1 ticks
                    // the box too.
                    boolean allEntriesChecked = true;
                    for (int i = 0; i < contactsToChoose.size(); i++) {
                        if (!getListView().isItemChecked(i)) {
                            allEntriesChecked = false;
                            break;
                        }
                    }
                    if (allEntriesChecked) {
                        mSelectAllCheckBox.setChecked(true);
                    }
                    if (deleteMenuItem != null) {
                        deleteMenuItem.setEnabled(true);
                    }

                } else {
                    selectedContacts.remove(contact);
                    // Only when no row is left checked are the select-all box cleared and delete
                    // disabled, so unticking one of several rows leaves both as they were.
                    boolean allEntriesUnchecked = true;
                    for (int i = 0; i < contactsToChoose.size(); i++) {
                        if (getListView().isItemChecked(i)) {
                            allEntriesUnchecked = false;
                            break;
                        }
                    }
                    if (allEntriesUnchecked) {
                        mSelectAllCheckBox.setChecked(false);
                        if (deleteMenuItem != null) {
                            deleteMenuItem.setEnabled(false);
                        }
                    }
                }
            }
        });
        // restartLoader drops any earlier result, so each new view queries the contacts again and
        // onLoadFinished fills the list that was just inflated.
        getLoaderManager().restartLoader(ALL_CONTACTS_QUERY_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ALL_CONTACTS_QUERY_ID) {
            // Only rows with a non-empty display name and has_phone_number = 1 are loaded, sorted
            // by sort_key; the phone query below has no filter.
            return new CursorLoader(getActivity(), ContactsQueryInterface.CONTENT_URI, ContactsQueryInterface.PROJECTION, "display_name<>'' AND has_phone_number=1", null, "sort_key");
        } else if (id == PhonesQueryInterface.QUERY_ID) {
            return new CursorLoader(getActivity(), PhonesQueryInterface.CONTENT_URI, PhonesQueryInterface.PROJECTION, null, null, "sort_key");
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ALL_CONTACTS_QUERY_ID) { // All contacts
            // Cleared so that the query run again for a new view does not list every contact twice.
            contactsToChoose.clear();
            while (data.moveToNext()) {
                Contact newContact = new Contact();
                // Each column read here must be in ContactsQueryInterface.PROJECTION, otherwise
                // getColumnIndex returns -1 and the read fails.
                long id = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
                newContact.setId(id);
                String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                newContact.setLookupKey(lookupKey);
                String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                newContact.setName(name);
                String imageUri = data.getString(data.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                // A missing thumbnail is stored as an empty string, so the Contact never holds
                // null for it.
                if (imageUri == null) {
                    newContact.setImageUri("");
                } else {
                    newContact.setImageUri(imageUri);
                }
                int hasContactNumbers = data.getType(data.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasContactNumbers == Cursor.FIELD_TYPE_INTEGER) {
                    newContact.setHasPhoneNumbers(true);
                } else {
                    newContact.setHasPhoneNumbers(false);
                }
                newContact.setStarred(true);
                contactsToChoose.add(newContact);
            }
            if (data.getCount() > 0 && contactsToChoose.size() > 0) {
                // Restarted rather than initialised, so the contacts read again get their phones too.
                getLoaderManager().restartLoader(PhonesQueryInterface.QUERY_ID, null, this);
            } else {
                // With no contacts the list would stay empty with the wheel still spinning, so
                // this dialog says so, and its OK button closes the activity.
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.no_contacts_text) + getString(R.string.delete_text).toLowerCase())
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                getActivity().finish();
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .build()
                        .show();
            }
        } else if (loader.getId() == PhonesQueryInterface.QUERY_ID) { // Phones
            // Each phone row is matched to a contact by a linear scan on lookup key, so the work
            // grows as phones times contacts; phones whose contact was filtered out of the first
            // query are skipped.
            while (data.moveToNext()) {
                Contact findContact = null;
                String lookupKey = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                for (Contact contact : contactsToChoose) {
                    if (contact != null && contact.getLookupKey().equals(lookupKey)) {
                        findContact = contact;
                        break;
                    }
                }
                if (findContact != null) {
                    String phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int phoneType = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // The type and the number are appended for every matched row, so index k of
                    // the phone numbers belongs with index k of the types; a label is added only
                    // for TYPE_CUSTOM rows, so the label list does not follow those indexes.
                    ArrayList<Integer> phoneTypes = findContact.getAllPhoneTypes();
                    phoneTypes.add(phoneType);
                    if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        String customLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        ArrayList<String> allCustomLabels = findContact.getCustomPhoneLabels();
                        allCustomLabels.add(customLabel);
                        findContact.setCustomPhoneLabels(allCustomLabels);
                    }

                    findContact.setPhoneType(phoneTypes);
                    ArrayList<String> currentPhoneList = findContact.getPhoneNumbers();
                    currentPhoneList.add(phoneNumber);
                    findContact.setPhoneNumbers(currentPhoneList);
                }
            }
            // The adapter is set only after the phones are attached, so the rows are built from
            // complete contacts.
            adapter = new ContactChooserAdapter(getActivity(), contactsToChoose);
            getListView().setAdapter(adapter);
            mProgressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is released here because the cursor data has already been copied into Contact
     * objects.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_delete_contacts, menu);
        deleteMenuItem = menu.findItem(R.id.action_done);
        // Delete is enabled again from selectedContacts whenever the menu is rebuilt, for example
        // after a rotation that kept a selection.
        if (selectedContacts.size() > 0) {
            deleteMenuItem.setEnabled(true);
        } else {
            deleteMenuItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                getActivity().finish();
                break;
            case R.id.action_done:
                String contactString;
                // One contact uses the singular text and any other count uses the plural, so with
                // 3 selected the question ends in "3 <plural text> ?".
                if (selectedContacts.size() == 1) {
                    contactString = getString(R.string.dialog_contact_singular_text);
                } else {
                    contactString = getString(R.string.dialog_contact_multiple_text);
                }
                MaterialDialog deleteAllDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.delete_text))
                        .content(getString(R.string.dialog_confirm_deleting_multiple_contacts_text) + selectedContacts.size() + " " + contactString + " ?")
                        .positiveText(getString(R.string.delete_text))
                        .negativeText(getString(R.string.dialog_cancel_text))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The bar's maximum is the number selected and autoDismiss is off,
                                // so the dialog stays open while the deletion runs; any dismissal
                                // cancels a task still running and finishes the activity.
                                progressDialog = new MaterialDialog.Builder(getActivity())
                                        .title(getString(R.string.dialog_deleting_text))
                                        .progress(false, selectedContacts.size(), true)
                                        .autoDismiss(false)
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                if (deleteContactsTask != null && deleteContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                                                    deleteContactsTask.cancel(true);
                                                }
                                                getActivity().finish();
                                            }
                                        })
                                        .build();
                                // Touching outside does not close the dialog, because closing it
                                // would cancel the deletion.
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                deleteContactsTask = new DeleteContactsAsyncTask();
                                // execute runs doInBackground on a background thread, while
                                // progress updates and completion come back on the main thread.
                                deleteContactsTask.execute();

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        })
                        .build();
                deleteAllDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads selectedContacts and progressDialog straight from the enclosing fragment, so both must
     * be set before execute is called.
     */
    private class DeleteContactsAsyncTask extends AsyncTask<Void, Integer, String> {
        // Taken when the task is made: while a rotation moves this fragment to the new activity,
        // getActivity() returns null.
        private final ContentResolver resolver = getActivity().getContentResolver();

        @Override
        protected String doInBackground(Void... params) {
            for (int i = 0; i < selectedContacts.size(); i++) {
                Contact currentContact = selectedContacts.get(i);
                // The lookup key is added to CONTENT_LOOKUP_URI, so each delete targets one
                // aggregate contact.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, currentContact.getLookupKey());
                resolver.delete(uri, null, null);
                // Reports how many contacts are done so far: after the second of five, the bar
                // reads 2 of 5.
                publishProgress(i + 1);
            }
            // The result is unused; onPostExecute ignores its argument.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread, so it can update the dialog directly.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissing also runs the dismiss listener set in onPositive.
            progressDialog.dismiss();
            getActivity().finish();
        }
    }
}
