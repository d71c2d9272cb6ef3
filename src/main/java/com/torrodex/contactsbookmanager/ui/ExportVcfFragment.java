/*
 * Lets the user pick device contacts that have phone numbers and write them into one .vcf file.
 * Two loaders run in sequence: the contacts query fills contactsToChoose, and its completion
 * starts the phone query, which attaches numbers, types and custom labels to the matching contacts
 * by lookup key before the list adapter is set. List clicks and the select-all checkbox keep
 * selectedContacts and the done action in step with the ListView's checked rows. The done action
 * opens a dialog that prefills a target folder from preferences, then a background task copies
 * each selected contact's vCard from the contacts provider into the chosen file while a progress
 * dialog tracks it; dismissing that dialog cancels the task.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ExportContactAdapter;
import com.torrodex.contactsbookmanager.interfaces.ContactsQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.torrodex.contactsbookmanager.model.FullContact;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A ListFragment that receives both loaders' results through its own LoaderCallbacks, telling them
 * apart by loader id.
 */
public class ExportVcfFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private Toolbar mToolbar;
    private Button mReloadButton;
    private TextView mEmptyView;
    private ProgressWheel mProgressWheel;
    private CheckBox mSelectAllCheckBox;
    private MaterialDialog progressDialog;
    /**
     * Kept in a field so the progress dialog's dismiss listener can reach the running task and
     * cancel it.
     */
    private ExportContactsAsVCFTask exportContactsAsVcfTask;
    private ExportContactAdapter adapter;
    /**
     * Target .vcf file, set when the user confirms the export dialog and read by the task and the
     * result dialog through getDownloadPath.
     */
    private File file;
    /**
     * Output slot of checkAvailableFolder, which stores its result here instead of returning it,
     * so callers read this field right after the call.
     */
    private String newDownloadPath;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the item-click listener checks it
     * before enabling or disabling.
     */
    private MenuItem doneAction;
    /**
     * Contacts the user has ticked; it is sorted after every item click, and a copy of it is what
     * the export task writes.
     */
    private ArrayList<FullContact> selectedContacts;
    /**
     * Filled by the contacts loader, then given phone data by the phone loader, and finally handed
     * to the list adapter.
     */
    private ArrayList<FullContact> contactsToChoose;
    // Contact Loaders ID code
    private static final int CONTACTS_QUERY_ID = 21;
    private static final int PHONE_NUMBERS_QUERY_ID = 22;
    /**
     * Used only for the empty-state message shown after the contacts permission is denied.
     */
    private Typeface regularTypeface;

    /**
     * The lists are created only here; because the instance is retained, they and any running
     * export task survive rotation while the views are rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create ArrayLists that will contain our contacts
        contactsToChoose = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        // Retain the current fragment instance on rotation
        setRetainInstance(true);
        // Add a menu
        setHasOptionsMenu(true);
        // Init Regular Typeface
        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AppTypeface-Regular.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Because this is a ListFragment, getListView later requires this layout to contain a
        // ListView with the id android:id/list.
        final View rootView = inflater.inflate(R.layout.fragment_contact_chooser, container, false);

        // View Initialization
        mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        mSelectAllCheckBox = (CheckBox) rootView.findViewById(R.id.activity_chooser_checkbox);
        mEmptyView = (TextView) rootView.findViewById(R.id.contacts_chooser_empty_view);
        mReloadButton = (Button) rootView.findViewById(R.id.contacts_chooser_reload_button);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Wires the toolbar as the action bar, sets up selection handling, then starts loading
        // contacts once the contacts permission is known to be held.
        super.onViewCreated(view, savedInstanceState);

        // Set the back indicator icon
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);

        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        getActivity().setTitle(getString(R.string.title_activity_export_vcf));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Assign listeners to the various views
        mSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The selection is rebuilt from scratch on each toggle, so repeated taps on
                // select-all do not add the same contact twice.
                selectedContacts.clear();

                if (mSelectAllCheckBox.isChecked()) {

                    // Before the phone loader finishes, adapter is the empty one made in
                    // onCreateLoader, so this loop visits no rows. Each visited row is checked in
                    // the ListView and its contact added, keeping both in agreement.
                    for (int i = 0; i < adapter.getCount() - 1; i++) {

                        getListView().setItemChecked(i, true);

                        selectedContacts.add((FullContact) getListView().getItemAtPosition(i));
                    }

                    // Enabled directly here, which relies on the options menu having been created
                    // before the user can tap the checkbox.
                    doneAction.setEnabled(true);

                } else {

                    // selectedContacts was already cleared above, so this branch mainly clears the
                    // ListView's checked state.
                    for (int i = 0; i < adapter.getCount() - 1; i++) {

                        getListView().setItemChecked(i, false);

                        selectedContacts.remove(getListView().getItemAtPosition(i));
                    }

                    doneAction.setEnabled(false);
                }
            }
        });

        // Set the Choice mode of the ListView
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Setup the ListView's Listener
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // In CHOICE_MODE_MULTIPLE the ListView toggles the row's checked state before
                // calling this listener, so this reads the state after the tap.
                boolean isItemChecked = getListView().isItemChecked(position);

                FullContact contact = (FullContact) getListView().getItemAtPosition(position);

                if (isItemChecked) {

                    selectedContacts.add(contact);

                    // Scans every row and stops at the first unchecked one; for three contacts
                    // with rows 0 and 2 checked and row 1 unchecked, select-all stays off.
                    boolean areAllItemsChecked = true;

                    for (int i = 0; i < contactsToChoose.size(); i++) {

                        if (!getListView().isItemChecked(i)) {

                            areAllItemsChecked = false;

                            break;
                        }
                    }

                    if (areAllItemsChecked) {

                        mSelectAllCheckBox.setChecked(true);
                    }

                    if (doneAction != null) {

                        doneAction.setEnabled(true);
                    }

                } else {

                    selectedContacts.remove(contact);

                    // Any uncheck clears select-all at once, while the done action is disabled
                    // only when the scan below finds no checked row left.
                    mSelectAllCheckBox.setChecked(false);

                    boolean areAllItemsUnchecked = true;

                    for (int i = 0; i < contactsToChoose.size(); i++) {

                        if (getListView().isItemChecked(i)) {

                            areAllItemsUnchecked = false;

                            break;
                        }
                    }

                    if (areAllItemsUnchecked) {

                        mSelectAllCheckBox.setChecked(false);

                        if (doneAction != null) {

                            doneAction.setEnabled(false);
                        }
                    }
                }

                // Collections.sort needs FullContact to be Comparable; this order is the order in
                // which vCards are later written to the file.
                Collections.sort(selectedContacts);
            }
        });

        // From API 23 the contacts permission is granted at run time, so loading waits for it;
        // older versions hold it from install.
        if (Build.VERSION.SDK_INT >= 23) {

            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                // Initialize the 1st Loader
                getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);

            } else {

                // The explanation dialog cannot be dismissed by an outside touch; its OK button
                // sends the request with code 0, answered in onRequestPermissionsResult.
                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.permission_read_contacts_request))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                                }
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .canceledOnTouchOutside(false)
                        .build();

                dialog.show();
            }

        } else {

            // Initialize the 1st Loader
            getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
        }
    }

    /**
     * Builds one of two loaders by id and returns null for any other id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> cursorLoader = null;

        if (id == CONTACTS_QUERY_ID) {

            Uri uri = ContactsQueryInterface.CONTENT_URI;
            // Keeps only contacts with a non-empty display name and the phone flag set to 1,
            // ordered by the provider's sort key.
            String selection = "display_name<>'' AND has_phone_number=1";
            String sortOrder = "sort_key";

            // Shows the wheel and swaps in an empty adapter, so the list stays blank and
            // select-all sees no rows while loading runs.
            mProgressWheel.setVisibility(View.VISIBLE);
            getListView().setAdapter(null);
            adapter = new ExportContactAdapter(getActivity(), new ArrayList<FullContact>());

            // Return a new CursorLoader that will point to the Contacts
            cursorLoader = new CursorLoader(getActivity(), uri, ContactsQueryInterface.PROJECTION, selection, null, sortOrder);

        } else if (id == PHONE_NUMBERS_QUERY_ID) {

            // Reads phone rows for every contact with no filter; each row is matched back to a
            // contact by lookup key in onLoadFinished.
            cursorLoader = new CursorLoader(getActivity(), PhonesQueryInterface.CONTENT_URI, PhonesQueryInterface.PROJECTION, null, null, "sort_key");
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Contacts branch: turns each cursor row into a FullContact, then starts the phone loader.
        if (loader.getId() == CONTACTS_QUERY_ID) {

            // Cleared so that a restarted load replaces, rather than appends to, the earlier
            // results.
            contactsToChoose.clear();

            FullContact newContact;

            while (data.moveToNext()) {

                // Create a new Contact item
                newContact = new FullContact();

                // Get the Contact ID and set it to our item
                long contactID = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
                newContact.setId(contactID);

                // Get the lookup Key and set it to the Contact
                String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                newContact.setLookupKey(lookupKey);

                // Get the Contact Name and set it to the contact item
                String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
                newContact.setName(name);

                // Get the Contact Thumbnail if exists and set it into the contact item
                String imageUri = data.getString(data.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                // A missing thumbnail is stored as an empty string instead of null.
                if (imageUri == null) {

                    newContact.setImageUri("");

                } else {

                    newContact.setImageUri(imageUri);
                }

                // The flag follows the column's storage type: true when the cursor reports an
                // integer there, whatever the number is.
                int hasContactNumbers = data.getType(data.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                if (hasContactNumbers == Cursor.FIELD_TYPE_INTEGER) {

                    newContact.setHasPhoneNumbers(true);

                } else {

                    newContact.setHasPhoneNumbers(false);
                }

                // Any STARRED value above zero counts as starred.
                int isContactStarred = data.getInt(data.getColumnIndex(ContactsContract.Contacts.STARRED));

                if (isContactStarred > 0) {

                    newContact.setStarred(true);

                } else {

                    newContact.setStarred(false);
                }

                contactsToChoose.add(newContact);
            }

            // The phone loader starts only when contacts were read, since its rows can only be
            // attached to entries already in contactsToChoose.
            if (data.getCount() > 0 && contactsToChoose.size() > 0) {

                // Initialize the phone numbers Loader
                getLoaderManager().restartLoader(PHONE_NUMBERS_QUERY_ID, null, this);

            } else {

                // There aren't contacts in the user's phone
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.no_contacts_text) + getString(R.string.dialog_export_text).toLowerCase())
                        .callback(new MaterialDialog.ButtonCallback() {
                            // With nothing to export, the OK button closes the whole activity.
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                getActivity().finish();
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .build();

                dialog.show();
            }

        } else if (loader.getId() == PHONE_NUMBERS_QUERY_ID) {

            String phoneNumber;
            int phoneType;

            // Phone branch: for each phone row, finds its contact by a linear scan of
            // contactsToChoose; rows whose lookup key matches no listed contact are skipped.
            while (data.moveToNext()) {

                Contact matchContact = null;

                String lookupKey = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));

                for (Contact contact : contactsToChoose) {

                    if (contact != null && contact.getLookupKey().equals(lookupKey)) {

                        matchContact = contact;

                        break;
                    }
                }

                phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                phoneType = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                if (matchContact != null) {

                    // A number string already stored for the contact is skipped with its type, so
                    // two rows of the same number for one contact give one entry.
                    boolean isPhoneNew = true;

                    ArrayList<String> currentPhoneList = matchContact.getPhoneNumbers();

                    for (String contactPhoneNumber : currentPhoneList) {

                        if (contactPhoneNumber.equals(phoneNumber)) {

                            isPhoneNew = false;
                            break;
                        }
                    }

                    if (isPhoneNew == true) {

                        /*
                        * We get the Phone types first from the Contact, we set the phone types
                        * then we take the custom phone label for each number, we use the same
                        * procedure as before with the Phone types
                        * */
                        ArrayList<Integer> phoneTypes = matchContact.getAllPhoneTypes();
                        // Types and numbers are appended together, so type i belongs to number i.
                        // Custom labels are appended only for TYPE_CUSTOM rows: types HOME,
                        // CUSTOM, MOBILE, CUSTOM give two labels, for the second and fourth
                        // numbers.
                        phoneTypes.add(phoneType);

                        //Check the phone type
                        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {

                            String customLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                            ArrayList<String> allCustomLabels = matchContact.getCustomPhoneLabels();

                            // Add the custom label to the contact
                            allCustomLabels.add(customLabel);

                            // Set all the Custom Phone labels to the contact
                            matchContact.setCustomPhoneLabels(allCustomLabels);

                        }

                        //Set all the Phone number types to the contact
                        matchContact.setPhoneType(phoneTypes);

                        currentPhoneList.add(phoneNumber);

                        // Update the contact with all related phone numbers
                        matchContact.setPhoneNumbers(currentPhoneList);
                    }
                }
            }

            // The adapter is built only now, after every contact has its phone data, and then the
            // wheel is hidden.
            adapter = new ExportContactAdapter(getActivity(), contactsToChoose);

            getListView().setAdapter(adapter);

            // Hide the Progress bar
            mProgressWheel.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Shows the wheel when the contacts loader's data is released, since the list no longer
        // has a loaded set to show.
        if (loader.getId() == CONTACTS_QUERY_ID) {

            mProgressWheel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The done action starts disabled and is enabled only once some contact is ticked.
        inflater.inflate(R.menu.menu_export, menu);

        doneAction = menu.findItem(R.id.action_done);

        doneAction.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_done:

                // Done: builds the export dialog, prefills its folder field below, and on confirm
                // starts the export.
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_export_to_text))
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                View dialogLayout = dialog.getCustomView();

                                TextView directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                                TextView fileName = (TextView) dialogLayout.findViewById(R.id.file_name_field);

                                // The name field gets ".vcf" added: folder "/sdcard/Contacts" and
                                // name "family" give "/sdcard/Contacts/family.vcf".
                                file = new File(directoryPath.getText().toString(), fileName.getText().toString() + ".vcf");

                                Log.d("File Path: ", file.getAbsolutePath());

                                // Prepare the progress Dialog
                                progressDialog = new MaterialDialog.Builder(getActivity())
                                        .title(getString(R.string.dialog_exporting_text))
                                        .progress(false, selectedContacts.size(), true)
                                        .build();

                                // The progress dialog's maximum is the number of selected
                                // contacts; an outside touch cannot close it.
                                progressDialog.setCanceledOnTouchOutside(false);

                                // Dismissing the progress dialog, by the user or by onPostExecute,
                                // cancels the task if it is still running.
                                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        if (exportContactsAsVcfTask.getStatus() == AsyncTask.Status.RUNNING) {

                                            exportContactsAsVcfTask.cancel(true);
                                        }
                                    }

                                });

                                progressDialog.show();

                                // A new task is made for each export, as an AsyncTask instance can
                                // run only once.
                                exportContactsAsVcfTask = new ExportContactsAsVCFTask();
                                // A copy, so taps on the list while the task runs leave its list alone
                                exportContactsAsVcfTask.execute(new ArrayList<>(selectedContacts));
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }
                        })
                        .customView(R.layout.dialog_spinner_layout, false)
                        .positiveText(getString(R.string.dialog_export_text))
                        .negativeText(getString(R.string.dialog_cancel_text))
                        .buttonsGravity(GravityEnum.CENTER)
                        .build();

                // The folder field is filled before the dialog is shown, using the last stored
                // path or a default.
                View dialogLayout = dialog.getCustomView();

                TextView directoryPath = null;

                if (dialogLayout != null) {

                    directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                }

                if (directoryPath != null) {

                    // Get the last used path to export the data
                    String filePath = readFromPreferences("last_download_path", "");
                    // True only when the default preferences already hold this key.
                    boolean isRunForFirstTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("export_path_run_for_first_time");

                    File directory = new File(filePath);

                    // A stored folder that still exists is shown unchanged.
                    if (directory.exists()) {

                        directoryPath.setText(filePath);

                    } else {

                        // The last used path doesn't exist anymore

                        if (!isRunForFirstTime) {

                            // The app has exported the contacts for the first time, use the default path

                            File defaultFile = getActivity().getExternalFilesDir(null);

                            String defaultFilePath;

                            // getExternalFilesDir returns null when shared storage is unavailable,
                            // so the app's internal files folder is used in that case.
                            if (defaultFile != null) {

                                defaultFilePath = defaultFile.getAbsolutePath();

                            } else {
                                defaultFilePath = getActivity().getFilesDir().getAbsolutePath();
                            }

                            directoryPath.setText(defaultFilePath);

                        } else {
                            // The app has exported the contacts previously

                            if (filePath.equals("")) {

                                // No last path stored, use the default path

                                File defaultFile = getActivity().getExternalFilesDir(null);

                                // The key is present but no path was stored, so the same external
                                // or internal default is used.
                                if (defaultFile != null) {

                                    filePath = defaultFile.getAbsolutePath();

                                } else {
                                    filePath = getActivity().getFilesDir().getAbsolutePath();
                                }

                                directoryPath.setText(filePath);

                            } else {

                                // Find the nearest existing parent folder

                                checkAvailableFolder(filePath);

                                // Save to preferences the new path and show it
                                ((ExportVcfActivity) getActivity()).saveToPreferences("last_download_path", newDownloadPath);

                                // Shows the nearest existing ancestor of the stored path, which
                                // the activity has just saved as the new last path.
                                directoryPath.setText(newDownloadPath);
                            }
                        }
                    }
                }

                dialog.show();

                break;

            // Cancel leaves the export screen without writing anything.
            case R.id.action_cancel:

                getActivity().finish();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null until the user first confirms the export dialog.
     */
    private File getDownloadPath() {

        return file;
    }

    /**
     * @return a given element from the shared preferences
     */
    private String readFromPreferences(String preferenceKey, String defaultValue) {

        // Reads from the app's default shared preferences and gives defaultValue when the key is
        // absent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return preferences.getString(preferenceKey, defaultValue);
    }

    /**
     * Save to shared preferences
     *
     * @param preferenceKey The key used to write/read to/from the preferences
     * @param value         The actual value that will be written to the file
     */
    private void saveToPreferences(String preferenceKey, String value) {
        // Writes to the separate "contacts_settings" file; apply saves to disk in the background.
        SharedPreferences preferences = getActivity().getSharedPreferences("contacts_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferenceKey, value);
        editor.apply();
    }

    /**
     * Find the nearest existing parent folder of the path from which the user
     * wants to download the contacts
     *
     * @param pathSummary the downloads path present in the Shared Preferences
     */
    private void checkAvailableFolder(String pathSummary) {

        // Drops the last path segment and tests the parent, recursing until one exists: for
        // "/storage/x/Contacts/old" with only "Contacts" present, the first step finds
        // "/storage/x/Contacts".
        int lastIndex = pathSummary.lastIndexOf("/");
        String newPath = pathSummary.substring(0, lastIndex);

        File directory = new File(newPath);

        if (directory.exists()) {

            newDownloadPath = newPath;

        } else {

            checkAvailableFolder(newPath);
        }
    }

    /*
    * Callback received when a permissions request has been completed.
    * */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 0 is the one used by both permission requests in this fragment.
        if (requestCode == 0) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Recreate the activity
                getActivity().recreate();

            } else {

                // Denied: the list area is replaced by a message and a button that asks for the
                // permission again, with the wheel and select-all hidden.
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();

                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);
                mEmptyView.setText(R.string.permission_read_contacts_request);
                mReloadButton.setVisibility(View.VISIBLE);
                mReloadButton.setText(R.string.permission_grant_button);
                mReloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                    }
                });
                mProgressWheel.setVisibility(View.GONE);
                mSelectAllCheckBox.setVisibility(View.GONE);
            }
        } else {

            // Other request codes are left to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Takes the list of contacts to export, reports the count written so far as progress, and
     * returns "Done" on success or null when it stops early.
     */
    private class ExportContactsAsVCFTask extends AsyncTask<ArrayList<FullContact>, Integer, String> {

        @SafeVarargs
        @Override
        protected final String doInBackground(ArrayList<FullContact>... params) {

            // A copy made at execute time, so taps on the list while the task runs cannot change
            // it.
            final ArrayList<FullContact> contactsToExport = params[0];
            // The target file is read once at the start, so the whole export goes to one file.
            File downloadPathFile = ExportVcfFragment.this.getDownloadPath();
            ArrayList<Long> IDs = new ArrayList<Long>();

            for (int i = 0; i < contactsToExport.size(); i++) {

                // Dismissing the progress dialog cancels the task, so the export stops here
                if (isCancelled()) {
                    return null;
                }

                // Get the current Selected Contact
                FullContact currentContact = contactsToExport.get(i);

                String lookupKey = currentContact.getLookupKey();

                // The provider serves a contact's vCard at the vCard URI with its lookup key
                // appended.
                final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                AssetFileDescriptor fd;
                try {

                    fd = ExportVcfFragment.this.getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");

                    ByteArrayOutputStream vCardBytes = new ByteArrayOutputStream();
                    // Each contact's vCard is fetched from the provider's vCard URI for its lookup
                    // key, and read to its end, as the provider may declare no length.
                    try (FileInputStream fis = fd.createInputStream()) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = fis.read(buf)) != -1; ) {
                            vCardBytes.write(buf, 0, n);
                        }
                    }
                    String VCard = new String(vCardBytes.toByteArray());

                    // The first vCard replaces an earlier file of the same name; the others are
                    // appended to it
                    try (FileOutputStream mFileOutputStream = new FileOutputStream(downloadPathFile.getAbsolutePath(), i > 0)) {
                        mFileOutputStream.write(VCard.getBytes());
                    }

                } catch (IOException e) {

                    // Any read or write failure stops the export at this contact, and the null
                    // result leads to the error dialog.
                    e.printStackTrace();

                    return null;
                }
                // Reported after each contact is written: once the third contact is done, the bar
                // shows 3 out of the selection size.
                publishProgress(i + 1);
            }

            // Any non-null result counts as success in onPostExecute.
            return "Done";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Runs on the UI thread, so the progress dialog can be updated here.
            ExportVcfFragment.this.progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            // After cancel(), AsyncTask calls onCancelled instead of this method, so a null result
            // here comes from a failed read or write.
            if (result != null) {

                ExportVcfFragment.this.progressDialog.dismiss();

                MaterialDialog doneDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_export_result_title))
                        .content(String.format(getString(R.string.dialog_exported_contacts_result_text), ExportVcfFragment.this.getDownloadPath()))
                        .neutralText(getString(R.string.dialog_ok_text))
                        .buttonsGravity(GravityEnum.CENTER)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Closing the result dialog ends the export screen.
                                getActivity().finish();
                            }
                        })
                        .build();

                doneDialog.show();

            } else {

                ExportVcfFragment.this.progressDialog.dismiss();

                // The error dialog has no callback, so the screen stays open with the selection
                // kept.
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.error_writing_to_file_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .build();

                dialog.show();
            }
        }

    }

}
