/*
 * Lets the user pick contacts from the device address book and writes the chosen ones to an .xls
 * spreadsheet. Two cursor loaders run in sequence. The contacts query fills contactsToChoose, then
 * the phone query attaches numbers to those same objects by lookup key, and only then is the list
 * adapter built. Taps on the list and the select-all box keep selectedContacts in step with the
 * list's checked rows and turn the done menu item on or off. Choosing done asks for a folder and
 * file name, then ExportContactsTask fetches the remaining details for each contact off the main
 * thread, writes one row per contact with JXL, and reports progress and the outcome through
 * dialogs.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Hosts the chooser list and drives the export. The hosting activity must be an ActionBarActivity
 * for the toolbar setup, and the export-path code also casts it to ExportExcelActivity.
 */
public class ExportExcelFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Every contact returned by the contacts query, cleared and rebuilt on each load. The phone
	 * stage merges numbers into these same objects, and this list backs the adapter.
	 */
	private ArrayList<FullContact> contactsToChoose;
	/**
	 * Contacts the user has checked, re-sorted after each tap on a row. A copy of this list is
	 * what the export task receives.
	 */
	private ArrayList<FullContact> selectedContacts;
	private CheckBox mSelectAllCheckBox;
	private ExportContactAdapter adapter;
	private Typeface regularTypeface;
	private ProgressWheel mProgressWheel;
	private TextView mEmptyView;
	private Button mReloadButton;
	/**
	 * Done menu item. It stays null until onCreateOptionsMenu runs, which is why the item-click
	 * handler checks it before use.
	 */
	private MenuItem doneAction;
	/**
	 * Target spreadsheet built from the export dialog's folder and name fields. The task and the
	 * result dialog read it back through getDownloadPath.
	 */
	private File file;
	/**
	 * Most recent export run. The progress dialog's dismiss listener reads its status to decide
	 * whether to cancel it.
	 */
	private ExportContactsTask exportContactsTask;
	private MaterialDialog progressDialog;

	/**
	 * Loader ids. When the contacts loader finishes it starts the phone loader, so onLoadFinished
	 * uses the id to tell which stage has finished.
	 */
	private static final int CONTACTS_QUERY_ID = 19;
	private static final int PHONE_NUMBERS_QUERY_ID = 20;

	private Toolbar mToolbar;

	/**
	 * Closest existing ancestor folder found by checkAvailableFolder. It is written there and read
	 * right after the call returns.
	 */
	private String newDownloadPath;

	/**
	 * Empty public constructor, as the framework needs one to re-create the fragment.
	 */
	public ExportExcelFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contactsToChoose = new ArrayList<>();
		selectedContacts = new ArrayList<>();
		// The fragment instance is retained across configuration changes, so the lists, the chosen
		// file and any running task keep their state.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// The font is loaded once here and used only for the permission-denied message.
		regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AppTypeface-Regular.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only finds views here. Listeners and loading are set up in onViewCreated, once the list
		// view exists.
		View rootView = inflater.inflate(R.layout.fragment_contact_chooser, container, false);
		mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
		mSelectAllCheckBox = (CheckBox) rootView.findViewById(R.id.activity_chooser_checkbox);
		mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
		mEmptyView = (TextView) rootView.findViewById(R.id.contacts_chooser_empty_view);
		mReloadButton = (Button) rootView.findViewById(R.id.contacts_chooser_reload_button);

		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Uri CONTENT_URI;
		CursorLoader loader = null;
		if (id == CONTACTS_QUERY_ID) {
			CONTENT_URI = ContactsQueryInterface.CONTENT_URI;
			// Shows the spinner and clears the list while contacts load. The phone stage leaves
			// the UI alone here.
			mProgressWheel.setVisibility(View.VISIBLE);
			getListView().setAdapter(null);
			adapter = new ExportContactAdapter(getActivity(), new ArrayList<FullContact>());
			// Only contacts with a non-empty display name and at least one phone number are
			// offered, sorted by the provider's sort key.
			String selection = "display_name<>'' AND has_phone_number=1";
			loader = new CursorLoader(getActivity(), CONTENT_URI, ContactsQueryInterface.PROJECTION, selection, null, "sort_key");

		} else if (id == PHONE_NUMBERS_QUERY_ID) {
			CONTENT_URI = PhonesQueryInterface.CONTENT_URI;
			// Reads all phone rows with no filter. Rows whose lookup key matches no loaded contact
			// are dropped in onLoadFinished.
			loader = new CursorLoader(getActivity(), CONTENT_URI, PhonesQueryInterface.PROJECTION, null, null, "sort_key");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		String imageUri;
		if (loader.getId() == CONTACTS_QUERY_ID) {
			contactsToChoose.clear();
			while (data.moveToNext()) {
				FullContact newContact = new FullContact();
				// The id and lookup key read here are later combined by getAddressDetails and
				// getWebsiteDetails into a lookup URI, and the id alone is used to find the photo.
				long contactID = data.getLong(data.getColumnIndex(ContactsContract.Data._ID));
				newContact.setId(contactID);
				String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				newContact.setLookupKey(lookupKey);
				String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				newContact.setName(name);
				imageUri = data.getString(data.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
				// A missing thumbnail is stored as an empty string. The export calls isEmpty() on
				// this value to decide whether to embed a photo.
				if (imageUri == null) {
					newContact.setImageUri("");
				} else {
					newContact.setImageUri(imageUri);
				}
				// This tests the column's storage type, not its value. Because the query already
				// requires has_phone_number=1, an integer-typed column marks the contact as having
				// numbers.
				int hasContactNumbers = data.getType(data.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasContactNumbers == Cursor.FIELD_TYPE_INTEGER) {
					newContact.setHasPhoneNumbers(true);
				} else {
					newContact.setHasPhoneNumbers(false);
				}
				int isContactStarred = data.getInt(data.getColumnIndex(ContactsContract.Contacts.STARRED));
				// Any positive starred value counts as a favorite. It later becomes the yes/no
				// text in the favorite column.
				if (isContactStarred > 0) {
					newContact.setStarred(true);
				} else {
					newContact.setStarred(false);
				}
				contactsToChoose.add(newContact);

			}
			// The phone stage runs only if at least one contact was read. Otherwise a dialog says
			// there is nothing to export, and its button finishes the activity.
			if ((data.getCount() > 0) && contactsToChoose.size() > 0) {
				getLoaderManager().restartLoader(PHONE_NUMBERS_QUERY_ID, null, this);
			} else {
				new MaterialDialog.Builder(getActivity()).title(getString(R.string.contacts_text))
						.content(getString(R.string.no_contacts_text) + getString(R.string.dialog_export_text).toLowerCase())
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onNeutral(MaterialDialog dialog) {
								getActivity().finish();
							}
						})
						.neutralText(getString(R.string.dialog_ok_text))
						.build().show();
			}
		} else if (loader.getId() == PHONE_NUMBERS_QUERY_ID) {
			// Each phone row is attached to the loaded contact with the same lookup key.
			while (data.moveToNext()) {
				Contact matchContact = null;
				String lookupKey = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
				// Linear search by lookup key, so this stage does about contacts × phone rows
				// comparisons. The first match wins, and null entries are skipped.
				for (Contact contact : contactsToChoose) {
					if (contact != null && contact.getLookupKey().equals(lookupKey)) {
						matchContact = contact;
						break;
					}
				}

				String phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int phoneType = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				if (matchContact != null) {
					boolean isPhoneNew = true;
					ArrayList<String> currentPhoneList = matchContact.getPhoneNumbers();
					// A number already on the contact, by exact string match, is skipped. For
					// example, two rows with the same number leave one entry, and its type is
					// recorded only once.
					for (String contactPhoneNumber : currentPhoneList) {
						if (contactPhoneNumber.equals(phoneNumber)) {
							isPhoneNew = false;
							break;
						}
					}
					if (isPhoneNew) {
						// Types and numbers are appended together, so the type at index k belongs
						// to the number at index k. Custom labels go into a separate list that
						// holds only TYPE_CUSTOM entries, in order, and the export walks that list
						// with its own counter.
						ArrayList<Integer> phoneTypes = matchContact.getAllPhoneTypes();
						phoneTypes.add(phoneType);
						if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
							String customLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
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
			// The adapter is replaced only after both stages, so the list first appears with the
			// numbers already merged in.
			adapter = new ExportContactAdapter(getActivity(), contactsToChoose);
			getListView().setAdapter(adapter);
			// Hides the spinner shown when the contacts loader was created.
			mProgressWheel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == CONTACTS_QUERY_ID) {
			mProgressWheel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mToolbar.setNavigationIcon(R.drawable.ic_action_back);
		((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
		getActivity().setTitle(getString(R.string.title_activity_export));
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Rebuilds selectedContacts from scratch on each click. Checking adds rows in list order
		// and enables done; unchecking clears the rows and disables done.
		mSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first means a repeated select-all does not leave duplicates in the
				// selection.
				selectedContacts.clear();
				if (mSelectAllCheckBox.isChecked()) {
					for (int i = 0; i < adapter.getCount() - 1; i++) {
						getListView().setItemChecked(i, true);
						selectedContacts.add((FullContact) getListView().getItemAtPosition(i));
					}
					doneAction.setEnabled(true);
				} else {
					for (int i = 0; i < adapter.getCount() - 1; i++) {
						getListView().setItemChecked(i, false);
						selectedContacts.remove(getListView().getItemAtPosition(i));
					}
					doneAction.setEnabled(false);
				}
			}
		});
		// Multiple-choice mode makes the ListView keep the checked state that the click handler
		// reads back.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView has already toggled the row by the time this runs, so isItemChecked
				// returns the new state.
				boolean isItemChecked = getListView().isItemChecked(position);
				FullContact contact = (FullContact) getListView().getItemAtPosition(position);
				if (isItemChecked) {
					selectedContacts.add(contact);
					// Select-all is ticked only when every position from 0 to
					// contactsToChoose.size()-1 is checked. The scan stops at the first unchecked
					// row.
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
					if (doneAction != null)
						doneAction.setEnabled(true);
				} else {
					selectedContacts.remove(contact);
					// Unchecking any row clears select-all at once. Done is disabled only when the
					// scan below finds no checked row left.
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
						if (doneAction != null)
							doneAction.setEnabled(false);
					}

				}
				// Sorting puts the selection, and so the spreadsheet rows, in Contact's natural
				// order rather than tap order.
				Collections.sort(selectedContacts);
			}
		});

		// From API 23 the read-contacts permission is checked at run time. Without it no loader
		// starts, and the answer arrives in onRequestPermissionsResult with request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
			} else {
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
			}
		} else {
			getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Done starts disabled and is enabled by the selection handlers once a contact is checked.
		inflater.inflate(R.menu.menu_export, menu);
		doneAction = menu.findItem(R.id.action_done);
		doneAction.setEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel finishes the activity. Done opens the destination dialog, and nothing is exported
		// until its positive button is pressed.
		switch (item.getItemId()) {
			case R.id.action_cancel:
				getActivity().finish();
				break;
			case R.id.action_done: {
				// The destination dialog uses a custom layout with a folder field and a file-name
				// field, which are read back when the positive button is pressed.
				final MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(getString(R.string.dialog_export_to_text))
						.callback(new MaterialDialog.ButtonCallback() {
									  @Override
									  public void onPositive(MaterialDialog dialog) {
										  View dialogLayout = dialog.getCustomView();
										  TextView directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
										  TextView fileName = (TextView)dialogLayout.findViewById(R.id.file_name_field);
										  // The file name gets .xls appended. For example, folder
										  // /sdcard/Exports and name team give
										  // /sdcard/Exports/team.xls.
										  file = new File(directoryPath.getText().toString(), fileName.getText().toString()+".xls");
										  // The progress maximum is the selection size, matching
										  // the i+1 values the task publishes as each row is
										  // written.
										  progressDialog = new MaterialDialog.Builder(getActivity()).title(getString(R.string.dialog_exporting_text))
												  .progress(false, selectedContacts.size(), true)
												  .build();
										  // Touches outside the dialog do not dismiss it, so a
										  // stray tap does not cancel the export through the
										  // dismiss listener.
										  progressDialog.setCanceledOnTouchOutside(false);
										  progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
											  @Override
											  public void onDismiss(DialogInterface dialog) {
												  // A dismissal while the task is RUNNING asks for
												  // cancellation with thread interruption. The task
												  // checks for it only between contacts in the detail
												  // phase.
												  if (exportContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
													  exportContactsTask.cancel(true);
												  }
											  }
										  });

										  progressDialog.show();
										  exportContactsTask = new ExportContactsTask();
										  // A copy of the selection list is handed over, so taps on
										  // the list leave it alone; the detail lookups refill
										  // emails, addresses and other data in the same
										  // FullContact objects.
										  exportContactsTask.execute(new ArrayList<>(selectedContacts));
									  }

									  @Override
									  public void onNegative(MaterialDialog dialog) {

									  }
								  }
						).customView(R.layout.dialog_spinner_layout, false)
						.positiveText(getString(R.string.dialog_export_text))
						.negativeText(getString(R.string.dialog_cancel_text))
						.buttonsGravity(GravityEnum.CENTER)
						.build();

				// Fills in the folder field before the dialog is shown. If the layout or field is
				// missing, this is only logged and the dialog still opens.
				View dialogLayout = dialog.getCustomView();
				TextView directoryPath = null;
				if (dialogLayout != null) {
					directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
				}
				if (directoryPath != null) {

					// An empty string is read when no folder was ever remembered. A remembered
					// folder that still exists is used as it is.
					String filePath = readFromPreferences("last_download_path", "");
					// True whenever the key exists at all, whatever its value. It chooses between
					// the default folder and the parent-folder search below.
					boolean isRunForFirstTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("export_path_run_for_first_time");
					File f = new File(filePath);
					if (f.exists()) {
						directoryPath.setText(filePath);
					} else {
						// Without that key the app-specific external files folder is offered. The
						// internal files folder is used instead when getExternalFilesDir returns
						// null.
						if (!isRunForFirstTime) {
							File file = getActivity().getExternalFilesDir(null);
							String defaultFilePath;
							if (file != null) {
								defaultFilePath = file.getAbsolutePath();
							} else {
								defaultFilePath = getActivity().getFilesDir().getAbsolutePath();
							}
							directoryPath.setText(defaultFilePath);
						} else if (filePath.equals("")) {
							File file = getActivity().getExternalFilesDir(null);
							if (file != null) {
								filePath = file.getAbsolutePath();
							} else {
								filePath = getActivity().getFilesDir().getAbsolutePath();
							}
							directoryPath.setText(filePath);
						} else {
							// A remembered folder that no longer exists is replaced by its nearest
							// existing parent, which is saved back and shown. For example, a saved
							// /a/b/c where only /a exists becomes /a.
							checkAvailableFolder(filePath);
							((ExportExcelActivity) getActivity()).saveToPreferences("last_download_path", newDownloadPath);
							directoryPath.setText(newDownloadPath);
						}
					}
				} else {
					Log.d("ExportFragment", "TextView is null");
				}
				dialog.show();
				break;
			}
		}
		// Falls through to the superclass for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}//onOptionsItemSelected


	/**
	 * Replaces the contact's email and email-type lists with rows whose contact display name
	 * equals this contact's name. Matching is by name, not by id, so every contact with that name
	 * contributes rows.
	 */
	public void getEmailDetails(FullContact mCurrentContact) {

		ArrayList<String> emlRecs = new ArrayList<>();
		HashSet<String> emlRecsHS = new HashSet<>();
		// The lists the contact returns are cleared, refilled and set back on it, so addresses and
		// types stay paired by index.
		ArrayList<String> contactEmailAddresses = mCurrentContact.getAllEmails();
		ArrayList<String> contactEmailTypes = mCurrentContact.getEmailTypes();
		contactEmailAddresses.clear();
		contactEmailTypes.clear();
		ContentResolver cr = getActivity().getContentResolver();
		final String[] PROJECTION = new String[] {
				ContactsContract.RawContacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.TYPE,
				ContactsContract.CommonDataKinds.Email.LABEL
		};
		// Sorts rows whose display name has no '@' before those that do, then by name, then by
		// address ignoring case.
		String order = "CASE WHEN "
				+ ContactsContract.Contacts.DISPLAY_NAME
				+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ ContactsContract.Contacts.DISPLAY_NAME
				+ ", "
				+ ContactsContract.CommonDataKinds.Email.DATA
				+ " COLLATE NOCASE";
		// Empty addresses are excluded. The name is bound as a selection argument instead of being
		// pasted into the SQL.
		String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE '' AND " +ContactsContract.Contacts.DISPLAY_NAME +" = ?";

		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, new String[] {mCurrentContact.getName()}, order);
		if (cur.moveToFirst()) {
			do {
				// Columns are read by their position in PROJECTION: 2 is the address, 3 the type,
				// 4 the custom label.
				String emailAddress = cur.getString(2);
				int emailType = cur.getInt(3);
				// keep unique only
				if (emlRecsHS.add(emailAddress.toLowerCase())) {

					emlRecs.add(emailAddress);
					contactEmailAddresses.add(emailAddress);

					String emailTypeString = "";

					// Types not listed here leave an empty type string, so each kept address still
					// has a type entry at the same index.
					switch (emailType) {

						case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
							emailTypeString = cur.getString(4);
							break;

						case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
							emailTypeString = getString(R.string.contact_type_home);
							break;

						case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
							emailTypeString = getString(R.string.contact_type_mobile);
							break;

						case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
							emailTypeString = getString(R.string.contact_type_other);
							break;

						case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
							emailTypeString = getString(R.string.contact_type_work);
							break;
					}
					contactEmailTypes.add(emailTypeString);
				}
			} while (cur.moveToNext());
		}

		mCurrentContact.setEmails(contactEmailAddresses);
		mCurrentContact.setEmailTypes(contactEmailTypes);
		cur.close();
	}

	/**
	 * Looks up organization rows by display name. Every row overwrites company and title, so when
	 * several match, the last one returned wins, and a contact with none keeps its previous
	 * values.
	 */
	private void getOrganizationDetails(FullContact mCurrentContact) {

		String orgSelectionWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME + "=?";
		ContentResolver cr = getActivity().getContentResolver();
		String[] orgProjection = new String[] {
				ContactsContract.CommonDataKinds.Organization.COMPANY,
				ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
				ContactsContract.CommonDataKinds.Organization.TITLE
		};

		Cursor organizationCursor = cr.query(
				ContactsContract.Data.CONTENT_URI,
				orgProjection,
				orgSelectionWhere,
				new String[] {
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
						mCurrentContact.getName()
				},
				null
		);
		while (organizationCursor.moveToNext()) {

			String company = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			String title = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			mCurrentContact.setOrganization(company);
			mCurrentContact.setJobTitle(title);

		}
		organizationCursor.close();
	}


	/**
	 * Unlike the name-based lookups, addresses are read from the contact's own data directory
	 * through its lookup URI, so only that contact's rows come back.
	 */
	private void getAddressDetails(FullContact mCurrentContact) {

		ContentResolver cr = getActivity().getContentResolver();
		Uri mContactUri = ContactsContract.Contacts.getLookupUri(mCurrentContact.getId(), mCurrentContact.getLookupKey());
		ArrayList<String> contactAddresses = mCurrentContact.getAllAddresses();
		ArrayList<String> contactAddressTypes = mCurrentContact.getAddressTypes();
		contactAddresses.clear();
		contactAddressTypes.clear();
		Uri addressUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		// The MIME type is a fixed platform constant, so it is written straight into the selection
		// instead of being bound.
		String addressWhere = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";

		String[] addressProjection = new String[] {
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.LABEL
		};
		Cursor addressCursor = cr.query(
				addressUri,
				addressProjection,
				addressWhere,
				null, null
		);
		while (addressCursor.moveToNext()) {
			String fullAddress = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
			int addressType = addressCursor.getInt(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
			String addressTypeString = "";
			// Types other than custom, home, work and other get an empty label, which keeps the
			// address and type lists paired by index.
			switch (addressType) {
				case StructuredPostal.TYPE_CUSTOM:
					addressTypeString = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
					break;
				case StructuredPostal.TYPE_HOME:
					addressTypeString = getString(R.string.contact_type_home);
					break;
				case StructuredPostal.TYPE_WORK:
					addressTypeString = getString(R.string.contact_type_work);
					break;
				case StructuredPostal.TYPE_OTHER:
					addressTypeString = getString(R.string.contact_type_other);
					break;
			}

			contactAddresses.add(fullAddress);
			contactAddressTypes.add(addressTypeString);
		}
		mCurrentContact.setAddresses(contactAddresses);
		mCurrentContact.setAddressTypes(contactAddressTypes);
		addressCursor.close();

	}

	/**
	 * Replaces the contact's chat profiles and protocol names with the IM rows found for its
	 * display name, one protocol entry per profile.
	 */
	private void getChatDetails(FullContact mCurrentContact) {

		String chatWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME+ "=?";
		ContentResolver cr = getActivity().getContentResolver();
		ArrayList<String> chatProfiles = mCurrentContact.getAllChats();
		ArrayList<String> chatTypes = mCurrentContact.getChatTypes();
		chatProfiles.clear();
		chatTypes.clear();
		String[] chatProjection = new String[] {
				ContactsContract.CommonDataKinds.Im.DATA,
				ContactsContract.CommonDataKinds.Im.PROTOCOL,
				ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
		};

		Cursor chatCursor = cr.query(
				ContactsContract.Data.CONTENT_URI,
				chatProjection,
				chatWhere,
				new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, mCurrentContact.getName()},
				null
		);
		while (chatCursor.moveToNext()) {
			String instantMessageProfile = chatCursor.getString(chatCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			int instantMessageProtocol = chatCursor.getInt(chatCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
			String chatProtocol = "";
			// Protocol codes map to fixed display names. A custom protocol uses its stored
			// protocol text, and an unknown code gets an empty string.
			switch (instantMessageProtocol) {

				case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
					chatProtocol = "AIM";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
					chatProtocol = "Google Talk";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
					chatProtocol = "ICQ";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
					chatProtocol = "Jabber";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
					chatProtocol = "Windows Live";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
					chatProtocol = "Netmeeting";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
					chatProtocol = "QQ";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
					chatProtocol = "Skype";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
					chatProtocol = "Yahoo";
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
					chatProtocol = chatCursor.getString(chatCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
					break;
			}

			chatProfiles.add(instantMessageProfile);
			chatTypes.add(chatProtocol);
		}
		mCurrentContact.setChats(chatProfiles);
		mCurrentContact.setChatTypes(chatTypes);
		chatCursor.close();
	}

	/**
	 * Reads note rows by display name. The last row wins, and a contact with no note row keeps
	 * whatever notes value it already had.
	 */
	private void getNotesDetails(FullContact mCurrentContact) {
		String notesWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME+ "=?";
		ContentResolver cr = getActivity().getContentResolver();
		Cursor notesCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Note.NOTE}, notesWhere, new String[] {ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, mCurrentContact.getName()} , null);
		while (notesCursor.moveToNext()) {
			String noteText = notesCursor.getString(notesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			mCurrentContact.setNotes(noteText);
		}
		notesCursor.close();
	}

	/**
	 * Reads websites from the contact's own data directory through its lookup URI, and also
	 * filters those rows by display name.
	 */
	private void getWebsiteDetails(FullContact mCurrentContact) {

		ContentResolver cr = getActivity().getContentResolver();
		Uri mContactUri = ContactsContract.Contacts.getLookupUri(mCurrentContact.getId(), mCurrentContact.getLookupKey());
		ArrayList<String> contactWebsites = mCurrentContact.getWebsites();
		ArrayList<String> contactWebsiteTypes = mCurrentContact.getWebsiteTypes();
		contactWebsites.clear();
		contactWebsiteTypes.clear();
		Uri websiteUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		String websiteWhere = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.DISPLAY_NAME+ "= ?";

		String[] websiteProjection = new String[] {
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.Website.URL,
				ContactsContract.CommonDataKinds.Website.TYPE,
				ContactsContract.CommonDataKinds.Website.LABEL
		};
		Cursor websiteCursor = cr.query(
				websiteUri,
				websiteProjection,
				websiteWhere,
				new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, mCurrentContact.getName()},
				null
		);

		while (websiteCursor.moveToNext()) {
			String websiteUrl = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
			int websiteType = websiteCursor.getInt(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
			String websiteTypeString = "";
			// Every website gets a type entry, empty for unlisted types, so URLs and types stay
			// paired by index in the spreadsheet.
			switch (websiteType) {
				case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
					websiteTypeString = getString(R.string.contact_type_blog);
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
					websiteTypeString = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
					websiteTypeString = getString(R.string.contact_type_ftp);
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
					websiteTypeString = getString(R.string.contact_type_home);
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
					websiteTypeString = getString(R.string.contact_type_homepage);
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
					websiteTypeString = getString(R.string.contact_type_other);
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
					websiteTypeString = getString(R.string.contact_type_profile);
					break;
				case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
					websiteTypeString = getString(R.string.contact_type_work);
					break;
			}

			contactWebsites.add(websiteUrl);
			contactWebsiteTypes.add(websiteTypeString);

		}

		mCurrentContact.setWebsites(contactWebsites);
		mCurrentContact.setWebsiteTypes(contactWebsiteTypes);
		websiteCursor.close();

	}

	/**
	 * Returns the file chosen in the last export dialog. It is null before any export has been
	 * confirmed.
	 */
	private File getDownloadPath() {
		return file;
	}



	/**
	 * Reads from the default shared preferences, returning defaultValue when the key is absent.
	 */
	private String readFromPreferences(String preferenceKey, String defaultValue) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return preferences.getString(preferenceKey, defaultValue);

	}

	/**
	 * Removes the last path segment and checks that folder, repeating on the parent until one
	 * exists, then stores it in newDownloadPath. For example, /x/y/z tries /x/y, then /x. The full
	 * path itself is not checked.
	 */
	private void checkAvailableFolder(String pathSummary) {
		int lastIndex = pathSummary.lastIndexOf("/");
		String newPath = pathSummary.substring(0, lastIndex);
		File file = new File(newPath);
		if (file.exists()) {
			newDownloadPath = newPath;
		} else {
			checkAvailableFolder(newPath);
		}
	}// end checkAvailableFolder method

	/**
	 * Runs one export in two phases: detail lookups, then writing the workbook with a progress
	 * step per row. It returns "Done" on success, and null when cancelled or on a JXL or IO
	 * failure; onPostExecute turns these into the result or error dialog.
	 */
	private class ExportContactsTask extends AsyncTask<ArrayList<FullContact>, Integer, String> {

		@SafeVarargs
		@Override
		protected final String doInBackground(ArrayList<FullContact>... params) {

			// Only the first argument list is used, which is the copy passed by execute.
			ArrayList<FullContact> contactsToExport = params[0];

			File downloadPathFile = getDownloadPath();

			//First Step: Get more contacts details
			for (int i = 0; i < contactsToExport.size(); i++) {
				// A dismissed progress dialog cancels the task, before any file is written.
				if (isCancelled()) {
					return null;
				}
				FullContact contact = contactsToExport.get(i);
				// These lookups share the contact objects held by the list, and they query the
				// provider on this background thread.
				getEmailDetails(contact);
				getOrganizationDetails(contact);
				getAddressDetails(contact);
				getChatDetails(contact);
				getNotesDetails(contact);
				getWebsiteDetails(contact);
			}

			// JXL settings: a small initial buffer and growth step, garbage collection left on,
			// and a temporary file used while writing.
			WorkbookSettings workbookSettings = new WorkbookSettings();
			workbookSettings.setInitialFileSize(10);
			workbookSettings.setArrayGrowSize(20);
			workbookSettings.setGCDisabled(false);
			workbookSettings.setUseTemporaryFileDuringWrite(true);

			try {
				// The return value is ignored, and the workbook is then created on the same path
				// whether or not the file already existed.
				downloadPathFile.createNewFile();
				WritableWorkbook workbook = Workbook.createWorkbook(downloadPathFile, workbookSettings);
				WritableSheet sheet = workbook.createSheet("First Sheet", 0);
				WritableFont arialFontNormal = new WritableFont(WritableFont.ARIAL, 11);
				WritableCellFormat arialNormalFormat = new WritableCellFormat(arialFontNormal);
				arialNormalFormat.setWrap(true);
				arialNormalFormat.setVerticalAlignment(VerticalAlignment.CENTRE);

				WritableFont arialFontBold = new WritableFont(WritableFont.ARIAL, 11);
				arialFontBold.setColour(Colour.DARK_BLUE);
				WritableCellFormat arialBoldFormat = new WritableCellFormat(arialFontBold);
				arialBoldFormat.setWrap(true);
				arialBoldFormat.setBackground(Colour.PALE_BLUE);
				arialBoldFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
				arialBoldFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
				arialBoldFormat.setAlignment(Alignment.CENTRE);

				// Column indexes start at -1 and are set by the title loop below. The row loop
				// depends on that loop having run first.
				int NAME_COLUMN = -1;
				int PHONE_COLUMN = -1;
				int EMAIL_COLUMN = -1;
				int ADDRESS_COLUMN = -1;
				int ORGANIZATION_COLUMN = -1;
				int JOB_COLUMN = -1;
				int CHAT_COLUMN = -1;
				int NOTES_COLUMN = -1;
				int WEB_COLUMN = -1;
				int IMAGE_COLUMN = -1;
				int FAVORITE_COLUMN = -1;

				int LARGE_COLUMN_WIDTH = 20;
				int SHORT_COLUMN_WIDTH = 10;
				int SMALL_COLUMN_WIDTH = 5;
				int DEFAULT_COLUMN_HEIGHT = 1000;
				int IMAGE_COLUMN_HEIGHT = 2000;

				//Titles
				for(int i = 0; i < 11; i ++) {
					Label labels = null;
					switch (i){
						case 0:
							labels = new Label(i, 0, getString(R.string.excel_label_image_text), arialBoldFormat);
							IMAGE_COLUMN = i;
							sheet.setColumnView(i, LARGE_COLUMN_WIDTH);
							break;
						case 1:
							labels = new Label(i, 0, getString(R.string.excel_label_name_text), arialBoldFormat);
							NAME_COLUMN = i;
							sheet.setColumnView(i, LARGE_COLUMN_WIDTH);
							break;
						case 2:
							labels = new Label(i, 0, getString(R.string.excel_label_phone_text), arialBoldFormat);
							PHONE_COLUMN = i;
							sheet.setColumnView(i, LARGE_COLUMN_WIDTH);
							break;
						case 3:
							labels = new Label(i, 0, getString(R.string.excel_label_emails_text), arialBoldFormat);
							EMAIL_COLUMN = i;
							sheet.setColumnView(i, LARGE_COLUMN_WIDTH);
							break;
						case 4:
							labels = new Label(i, 0, getString(R.string.excel_label_address_text), arialBoldFormat);
							ADDRESS_COLUMN = i;
							sheet.setColumnView(i, LARGE_COLUMN_WIDTH);
							break;
						case 5:
							labels = new Label(i, 0, getString(R.string.excel_label_organization_text), arialBoldFormat);
							ORGANIZATION_COLUMN = i;
							sheet.setColumnView(i, SHORT_COLUMN_WIDTH);
							break;
						case 6:
							labels = new Label(i, 0, getString(R.string.excel_label_job_text), arialBoldFormat);
							JOB_COLUMN = i;
							sheet.setColumnView(i, SHORT_COLUMN_WIDTH);
							break;
						case 7:
							labels = new Label(i, 0, getString(R.string.excel_label_chat_text), arialBoldFormat);
							CHAT_COLUMN = i;
							sheet.setColumnView(i, SHORT_COLUMN_WIDTH);
							break;
						case 8:
							labels = new Label(i, 0, getString(R.string.excel_label_notes_text), arialBoldFormat);
							NOTES_COLUMN = i;
							sheet.setColumnView(i, SHORT_COLUMN_WIDTH);
							break;
						case 9:
							labels = new Label(i, 0, getString(R.string.excel_label_website_text), arialBoldFormat);
							WEB_COLUMN = i;
							sheet.setColumnView(i, SHORT_COLUMN_WIDTH);
							break;
						case 10:
							labels = new Label(i, 0, getString(R.string.excel_label_favorite_text), arialBoldFormat);
							FAVORITE_COLUMN = i;
							sheet.setColumnView(i, SMALL_COLUMN_WIDTH);
							break;
					}
						sheet.addCell(labels);
				}

					FullContact currentContact;
					// Contact i goes on row i+1, below the headers. For example, the third
					// selected contact (i=2) lands on row 3.
					for (int i = 0; i < contactsToExport.size(); i++) {
						currentContact = contactsToExport.get(i);
						// Default row height. A row that gets a photo is made taller below.
						sheet.setRowView(i+1, DEFAULT_COLUMN_HEIGHT);
						//Contact Name
						Label nameLabel;
						if (currentContact.getName().isEmpty()) {
							nameLabel = new Label(NAME_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							nameLabel = new Label(NAME_COLUMN, i + 1, currentContact.getName(), arialNormalFormat);
						}
						sheet.addCell(nameLabel);
						Label phoneNumberLabel;
						//Phone number
						if (currentContact.getPhoneNumbers().size() == 0) {
							phoneNumberLabel = new Label(PHONE_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							String phonesString = "";
							// A separate counter into the custom-label list, which holds entries
							// only for TYPE_CUSTOM numbers. For example, types [MOBILE, CUSTOM,
							// HOME, CUSTOM] read labels 0 and 1 at phone indexes 1 and 3.
							int phoneTypeCustomIndex = 0;
							for (int phoneIndex = 0; phoneIndex < currentContact.getPhoneNumbers().size(); phoneIndex++) {
								String phoneType;
								switch (currentContact.getPhoneType(phoneIndex)) {
									case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
										phoneType = currentContact.getCustomLabel(phoneTypeCustomIndex);
										phoneTypeCustomIndex++;
										// Each number becomes "number (type)" followed by the
										// platform line separator via %n, so the wrapping cell
										// shows one number per line.
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
										phoneType = getString(R.string.contact_type_home);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
										phoneType = getString(R.string.contact_type_mobile);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
										phoneType = getString(R.string.contact_type_work);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
										phoneType = getString(R.string.contact_type_fax_work);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
										phoneType = getString(R.string.contact_type_fax_home);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
										phoneType = getString(R.string.contact_type_pager);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
										phoneType = getString(R.string.contact_type_other);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
										phoneType = getString(R.string.contact_type_callback);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
										phoneType = getString(R.string.contact_type_other_fax);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
										phoneType = getString(R.string.contact_type_work_mobile);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
										phoneType = getString(R.string.contact_type_work_pager);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
									// Types not handled above fall back to the default label
									// instead of being left out.
									default:
										phoneType = getString(R.string.contact_type_default);
										phonesString = phonesString + String.format("%s (%s)%n",
												currentContact.getPhoneNumbers().get(phoneIndex), phoneType);
										break;
								}
							}
							phoneNumberLabel = new Label(PHONE_COLUMN, i + 1, phonesString, arialNormalFormat);
						}
						sheet.addCell(phoneNumberLabel);
						//Emails
						Label emailLabel;
						// Emails, addresses, chats and websites use the same per-line "value
						// (type)" format, which relies on each value list and its type list
						// sharing indexes.
						if (currentContact.getAllEmails().size() == 0) {
							emailLabel = new Label(EMAIL_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							String emailString = "";
							for (int emailIndex = 0; emailIndex < currentContact.getAllEmails().size(); emailIndex++) {
								String emailType = currentContact.getEmailTypes().get(emailIndex);
								String emailAddress = currentContact.getEmail(emailIndex);
								emailString = emailString + String.format("%s (%s)%n", emailAddress, emailType);
							}
							emailLabel = new Label(EMAIL_COLUMN, i + 1, emailString, arialNormalFormat);
						}
						sheet.addCell(emailLabel);

						// Address
						Label addressLabel;
						if (currentContact.getAllAddresses().size() == 0) {
							addressLabel = new Label(ADDRESS_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							String addressString = "";
							for (int addressIndex = 0; addressIndex < currentContact.getAllAddresses().size(); addressIndex++) {
								String addressType = currentContact.getAddressTypes().get(addressIndex);
								String address = currentContact.getAddress(addressIndex);
								addressString = addressString + String.format("%s (%s)%n", address, addressType);
							}
							addressLabel = new Label(ADDRESS_COLUMN, i + 1, addressString, arialNormalFormat);
						}
						sheet.addCell(addressLabel);

						// Organization
						Label organizationLabel;
						// Organization, job title and notes are single values. When no matching
						// row set them, the cell is left empty.
						if (currentContact.getOrganization() == null) {
							organizationLabel = new Label(ORGANIZATION_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							organizationLabel = new Label(ORGANIZATION_COLUMN, i + 1, currentContact.getOrganization(), arialNormalFormat);
						}
						sheet.addCell(organizationLabel);

						// Job title
						Label titleLabel;
						if (currentContact.getJobTitle() == null) {
							titleLabel = new Label(JOB_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							titleLabel = new Label(JOB_COLUMN, i + 1, currentContact.getJobTitle(), arialNormalFormat);
						}

						sheet.addCell(titleLabel);

						// Chat details
						Label chatLabel;
						if (currentContact.getAllChats().size() == 0) {
							chatLabel = new Label(CHAT_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							String chatString = "";
							for (int chatIndex = 0; chatIndex < currentContact.getAllChats().size(); chatIndex++) {
								String chatType = currentContact.getChatTypes().get(chatIndex);
								String chatOption = currentContact.getChat(chatIndex);
								chatString = chatString + String.format("%s (%s)%n", chatOption, chatType);
							}
							chatLabel = new Label(CHAT_COLUMN, i + 1, chatString, arialNormalFormat);
						}
						sheet.addCell(chatLabel);

						// Notes
						Label notesLabel;
						if (currentContact.getNotes() == null) {
							notesLabel = new Label(NOTES_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							notesLabel = new Label(NOTES_COLUMN, i + 1, currentContact.getNotes(), arialNormalFormat);
						}
						sheet.addCell(notesLabel);

						// Website
						Label websiteLabel;
						if (currentContact.getWebsites().size() == 0) {
							websiteLabel = new Label(WEB_COLUMN, i + 1, "", arialNormalFormat);
						} else {
							String websiteString = "";
							for (int websiteIndex = 0; websiteIndex < currentContact.getWebsites().size(); websiteIndex++) {
								String websiteType = currentContact.getWebsiteTypes().get(websiteIndex);
								String websiteURL = currentContact.getWebsites().get(websiteIndex);
								websiteString = websiteString + String.format("%s (%s)%n", websiteURL, websiteType);
							}
							websiteLabel = new Label(WEB_COLUMN, i + 1, websiteString, arialNormalFormat);
						}
						sheet.addCell(websiteLabel);

						// Favourites
						Label favoriteLabel;
						// Favorites are written as localized yes/no text, not as a boolean cell.
						if (currentContact.isStarred()) {
							favoriteLabel = new Label(FAVORITE_COLUMN, i + 1, getString(R.string.label_yes), arialNormalFormat);
						} else {
							favoriteLabel = new Label(FAVORITE_COLUMN, i + 1, getString(R.string.label_no), arialNormalFormat);
						}

						sheet.addCell(favoriteLabel);

						// Image

						if (!currentContact.getImageUri().isEmpty()) {
							try {
								Uri contactUri = ContentUris.
										withAppendedId(ContactsContract.Contacts.CONTENT_URI, currentContact.getId());
								// Tries the full-size display photo first. If opening or reading
								// it throws IOException, the thumbnail URI is decoded through
								// MediaStore instead.
								Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
								AssetFileDescriptor fd;
								Bitmap src;
								try {
									fd = getActivity().getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
									src = BitmapFactory.decodeStream(fd.createInputStream());
									fd.close();
								}catch (IOException e) {
									src = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(currentContact.getImageUri()));
								}
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// Re-encoded as PNG for the JXL image cell. PNG is lossless, so
								// the quality argument has no effect.
								src.compress(Bitmap.CompressFormat.PNG, 100, stream);
								byte[] imageData = stream.toByteArray();
								// Anchored at (IMAGE_COLUMN, i+1) and spanning one cell each way.
								// The row is made taller so the picture fits.
								WritableImage image = new WritableImage(IMAGE_COLUMN, i + 1, 1, 1, imageData);
								sheet.setRowView(i+1, IMAGE_COLUMN_HEIGHT);
								sheet.addImage(image);
								src.recycle();
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Publishes how many rows have been written so far, which drives the
						// progress bar.
						publishProgress(i+1);
					}
					Log.d("Memory",Runtime.getRuntime().maxMemory()+"");
					// Nothing is in the file until write(); close() then finishes it.
					workbook.write();
					workbook.close();
					return "Done";

			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread with the row count from publishProgress.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				progressDialog.dismiss();
				final MaterialDialog resultDialog = new MaterialDialog.Builder(getActivity()).title(getString(R.string.dialog_export_result_title))
						.content(String.format(getString(R.string.dialog_exported_contacts_result_text), getDownloadPath().getAbsolutePath()))
						.neutralText(getString(R.string.dialog_ok_text))
						.positiveText(getString(R.string.dialog_open_text))
						.buttonsGravity(GravityEnum.CENTER)
						.build();
				// Shown when no app can open the file. Its positive button opens an app store
				// search and then shows the result dialog again.
				final MaterialDialog storeDialog = new MaterialDialog.Builder(getActivity()).title(getString(R.string.dialog_error_title))
						.content(getString(R.string.dialog_google_play_description_text))
						.positiveText("Google Play")
						.negativeText(getString(R.string.dialog_cancel_text))
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								Uri marketUri = Uri
										.parse("market://search?q=Office Suite&c=apps");
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(marketUri);
								startActivity(marketIntent);
								resultDialog.show();
							}

							@Override
							public void onNegative(MaterialDialog dialog) {

							}
						})
						.build();
				// The result dialog's button callbacks are attached afterwards through its
				// builder, because the open action refers to storeDialog, which is built just
				// above.
				resultDialog.getBuilder().callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File currentFile = getDownloadPath();
						// A file URI with the Excel MIME type lets the system choose a viewer. If
						// no app matches, ActivityNotFoundException leads to storeDialog, and the
						// activity stays open.
						Uri fileUri = Uri.fromFile(currentFile);
						intent.setDataAndType(fileUri, "application/vnd.ms-excel");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try
						{
							startActivity(intent);
							getActivity().finish();
						} catch(ActivityNotFoundException e) {
							storeDialog.show();

						}
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						// OK just closes the activity, and the written file stays where it is.
						getActivity().finish();
					}
				}).build();
				resultDialog.show();
			} else {
				// A null result, whether from cancellation or a write failure, shows the same
				// error message.
				progressDialog.dismiss();
				MaterialDialog errorDialog = new MaterialDialog.Builder(getActivity()).title(getString(R.string.dialog_error_title))
						.content(getString(R.string.error_writing_to_file_text))
						.positiveText(getString(R.string.dialog_ok_text)).build();
				errorDialog.show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getActivity().recreate();
			} else {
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
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
