/*
 * Shows every device contact that has a display name and a phone number as a searchable list, and
 * lets the user add, open, edit, star, unstar, delete, call or text a contact. Loading runs in two
 * steps through the LoaderManager. The contacts query fills the shared allContacts list and then
 * starts the phone query, whose rows are merged into those contacts before a new ContactsAdapter
 * is attached. Delete, and any load finishing with no rows, update allContacts, the adapter and
 * the empty view together. Contact reads are gated by the READ_CONTACTS runtime permission, and
 * direct calls by CALL_PHONE.
 */
package com.torrodex.contactsbookmanager.ui;

import android.app.Activity;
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
import com.torrodex.contactsbookmanager.adapters.ContactsAdapter;
import com.torrodex.contactsbookmanager.interfaces.ContactsQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.torrodex.contactsbookmanager.utils.CustomMaterialDialogs;
import com.melnykov.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

/**
 * Фрагмент с отображением всех контактов телефонной книги
 */
public class AllContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactsAdapter.ContactClickListener {

    /**
     * Request code for the system "insert contact" screen, checked in onActivityResult. It shares
     * the value 0 with CONTACTS_QUERY_ID, which is harmless because loader ids and activity
     * request codes are matched in separate callbacks.
     */
    private static final int INSERT_CONTACT_REQUEST = 0;

    /**
     * Loader ids. onLoadFinished and onLoaderReset tell the two queries apart by these values, so
     * they must differ.
     */
    private static final int CONTACTS_QUERY_ID = 0;
    private static final int PHONE_NUMBERS_QUERY_ID = 1;

    /**
     * Permission request codes. onRequestPermissionsResult uses them to choose between reloading
     * after READ_CONTACTS and showing a toast after CALL_PHONE, so the two must differ.
     */
    private static final int READ_CONTACTS_PERMISSION_CODE = 2;
    private static final int CALL_PHONE_PERMISSION_CODE = 3;

    /**
     * Текущее слово поиска
     */
    private String mSearchTerm;

    /**
     * List shared by several steps: the contacts load clears and refills it, the phone load
     * appends numbers to its entries, and delete removes from it. Each adapter built here is
     * handed this same list.
     */
    private ArrayList<Contact> allContacts;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private Button mReloadButton;
    private FloatingActionButton mFloatingActionButton;
    private ProgressWheel mProgressWheel;

    private ContactsAdapter adapter;

    /**
     * Loaded once in onCreate and reused each time the empty-state text is shown.
     */
    private Typeface regularTypeface;

    /**
     * Remembers the long-pressed row between the long click and the later selection in the action
     * dialog. The selection callbacks read the contact again from the adapter at
     * longClickedPosition.
     */
    private Contact longClickedContact;
    private int longClickedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Typeface.createFromAsset throws if the font file is missing from the assets, so the
        // fragment fails at creation rather than later.
        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AppTypeface-Regular.ttf");

        allContacts = new ArrayList<>();

        // Restores the search term stored under the "query" key in onSaveInstanceState. It is
        // applied to the SearchView when the options menu is built.
        if (savedInstanceState != null) {
            mSearchTerm = savedInstanceState.getString("query");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Инфлейтим макет для данного фрагмента
        View rootView = inflater.inflate(R.layout.fragment_all_contacts, container, false);

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        mFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fab);

        mEmptyView = (TextView) rootView.findViewById(R.id.all_contacts_empty_view);

        mReloadButton = (Button) rootView.findViewById(R.id.all_contacts_reload_button);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns the menu on here. onLoadFinished and the delete handler turn it off again when the
        // list ends up empty, which hides search and bulk removal.
        setHasOptionsMenu(true);

        // Fixed size is allowed because the list fills the layout; only the adapter changes. The
        // dividers added below are inset by 72 dp on the left, converted by convertDPToPx (for
        // example 144 px at density 2.0).
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Устанавливаем для RecyclerView декоранты в качестве разделителей элементов списка
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity()).margin(convertDPToPx(72), 0).build());

        // Добавяем элемент RecyclerView к плавающей кнопке
        mFloatingActionButton.attachToRecyclerView(mRecyclerView);

        // Обработчик щелчка на кнопке добавления контакта
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system editor for a new contact.
                Intent insertContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);

                // Asks the contacts editor to return to this screen after saving instead of
                // staying on the new contact.
                insertContactIntent.putExtra("finishActivityOnSaveCompleted", true);

                // A RESULT_OK for this request makes onActivityResult reload the contacts.
                startActivityForResult(insertContactIntent, INSERT_CONTACT_REQUEST);
            }
        });

        // Для платформы Android Маршмеллоу проверяем наличие разрешения на чтение контактов на устройстве
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Если разрешение получено, то загружаем данные контактов, в противном случае показываем всплывающее окно с запросом
            // на предоставление соответствующего разрешения на чтение данные контактов
            if (getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Разрешение на чтение контактов получено. Загружаем данные
                getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
            } else {

                // Разрешение на чтение контактов не получено. Показываем всплывающее окно с запросом на получение разрешения
                MaterialDialog permissionDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.permission_read_contacts_request))
                        .callback(new MaterialDialog.ButtonCallback() {
                            // Pressing the dialog's only button is what triggers the system
                            // permission prompt. The dialog cannot be dismissed by tapping
                            // outside, so the user must go through it.
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // This callback is only reached on API 23 and above, but
                                // requestPermissions needs the version guard for lint.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    // The answer arrives in onRequestPermissionsResult under
                                    // READ_CONTACTS_PERMISSION_CODE.
                                    requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_CODE);
                                }
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .canceledOnTouchOutside(false)
                        .build();

                // No loader is started on this path; loading waits until the permission is granted
                // and the activity is recreated.
                permissionDialog.show();
            }

        } else {
            // Если текущая версия Android не является версией Marshmallow, то разрешения не запрашиваем и просто загружаем данные из базы контактов на устройстве (например, более старая версия)
            getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri baseUri;

        // Builds one of two queries by id. The contacts query always runs first, and
        // onLoadFinished starts the phone query only after contacts were found.
        if (id == CONTACTS_QUERY_ID) {

            baseUri = ContactsQueryInterface.CONTENT_URI;

            // Показываем анимацию загрузки
            mProgressWheel.setVisibility(View.VISIBLE);
            // Detaching the adapter empties the list on screen while the progress wheel runs, so
            // stale rows are not shown during a reload.
            mRecyclerView.setAdapter(null);

            // An empty placeholder adapter keeps the adapter field non-null before any data
            // arrives, which the checks in onResume and onActivityResult rely on.
            adapter = new ContactsAdapter(getActivity(), new ArrayList<Contact>());


            // Keeps only contacts with a non-empty name and at least one number. In SQL a NULL
            // name also fails the <>'' test, so unnamed contacts are dropped as well.
            String selection = ContactsContract.Contacts.DISPLAY_NAME + "<>'' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

            // Orders by the provider's locale-aware sort key, so the list follows alphabet order
            // and not insertion order.
            String sortOrder = "sort_key";

            return new CursorLoader(getActivity(), baseUri, ContactsQueryInterface.PROJECTION, selection, null, sortOrder);

        } else if (id == PHONE_NUMBERS_QUERY_ID) {
            // Fetches every phone row on the device without a selection. They are attached to
            // contacts afterwards by lookup key.
            return new CursorLoader(getActivity(), PhonesQueryInterface.CONTENT_URI, PhonesQueryInterface.PROJECTION, null, null, "sort_key");
        }

        // Unknown ids yield no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == CONTACTS_QUERY_ID) {

            // Clearing first keeps a reload from adding duplicates of contacts already in the
            // list.
            allContacts.clear();

            // The cursor belongs to the LoaderManager and is not closed here. Each row becomes one
            // Contact with an empty phone list, filled later by the phone query.
            while (data.moveToNext()) {

                Contact newContact = new Contact();

                // Column indexes are looked up by name on each row from the columns in
                // ContactsQueryInterface.PROJECTION. Each of these columns must be in that
                // projection, or getColumnIndex returns -1 and the read fails.
                long contactID = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
                newContact.setId(contactID);

                String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                newContact.setLookupKey(lookupKey);

                String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                newContact.setName(name);

                String imageUri = data.getString(data.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                // A missing thumbnail is stored as an empty string, so later code always gets a
                // non-null image URI.
                if (imageUri == null) {
                    newContact.setImageUri("");
                } else {
                    newContact.setImageUri(imageUri);
                }

                int hasContactNumbers = data.getType(data.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // The flag follows the column's storage type as reported by getType, not its
                // numeric value.
                if (hasContactNumbers == Cursor.FIELD_TYPE_INTEGER) {
                    newContact.setHasPhoneNumbers(true);
                } else {
                    newContact.setHasPhoneNumbers(false);
                }

                int isContactStarred = data.getInt(data.getColumnIndex(ContactsContract.Contacts.STARRED));

                // STARRED is 0 or 1 in the provider; any positive value counts as starred.
                if (isContactStarred > 0) {
                    newContact.setStarred(true);
                } else {
                    newContact.setStarred(false);
                }

                allContacts.add(newContact);
            }

            // Both counts must be positive. For example, a cursor of 3 rows gives 3 contacts and
            // continues to the phone query; 0 rows goes to the empty-state branch.
            if (data.getCount() > 0 && allContacts.size() > 0) {

                // Прячем надпись об отсутствии контактов в телефонной книге
                mEmptyView.setVisibility(View.GONE);

                // Turns the menu back on in case an earlier empty load had turned it off.
                setHasOptionsMenu(true);

                // Phone numbers are loaded only after allContacts is complete, because the merge
                // below searches that list.
                getLoaderManager().restartLoader(PHONE_NUMBERS_QUERY_ID, null, this);


            } else {
                // Скрываем анимацию процесса загрузки
                mProgressWheel.setVisibility(View.GONE);

                // Отображаем надпись об отсутствии контактов в телефонной книге
                mEmptyView.setVisibility(View.VISIBLE);

                // With no contacts the progress wheel is hidden here, since the phone load that
                // would otherwise hide it is never started.
                mEmptyView.setTypeface(regularTypeface);

                mRecyclerView.setAdapter(null);

                setHasOptionsMenu(false);
            }

        } else if (loader.getId() == PHONE_NUMBERS_QUERY_ID) {
            // Each phone row is matched to its contact by lookup key with a linear scan, so the
            // work grows with phone rows times contacts.
            while (data.moveToNext()) {

                Contact matchContact = null;

                // Phone rows are read through Data column names. They are assumed to hold the same
                // lookup key values as the contacts cursor.
                String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

                for (Contact contact : allContacts) {
                    if (contact != null && contact.getLookupKey().equals(lookupKey)) {
                        matchContact = contact;
                        break;
                    }
                }

                String phoneNumber = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int phoneType = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // Phone rows whose lookup key matches no contact, such as a contact filtered out
                // for an empty name, are skipped.
                if (matchContact != null) {
                    boolean isPhoneNew = true;

                    ArrayList<String> currentPhoneList = matchContact.getPhoneNumbers();

                    // Repeated numbers are dropped by exact string match. For example, rows "A",
                    // "A", "B" for one contact leave the list as ["A", "B"]. Differently formatted
                    // copies of one number are both kept.
                    for (String contactPhoneNumber : currentPhoneList) {
                        if (contactPhoneNumber.equals(phoneNumber)) {
                            isPhoneNew = false;
                            break;
                        }
                    }

                    // The type list grows in step with the number list, so index i of each refers
                    // to the same phone. Custom labels are appended only for TYPE_CUSTOM phones,
                    // so that list is shorter and is not indexed like the other two.
                    if (isPhoneNew) {
                        ArrayList<Integer> phoneTypes = matchContact.getAllPhoneTypes();
                        phoneTypes.add(phoneType);

                        // Only custom-typed numbers carry a user-entered label; other types are
                        // shown from their type constant.
                        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            String customLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            ArrayList<String> allCustomLabels = matchContact.getCustomPhoneLabels();

                            allCustomLabels.add(customLabel);

                            matchContact.setCustomPhoneLabels(allCustomLabels);
                        }

                        // The lists obtained from the getters are appended to in place, then set
                        // back on the contact.
                        matchContact.setPhoneType(phoneTypes);

                        currentPhoneList.add(phoneNumber);

                        matchContact.setPhoneNumbers(currentPhoneList);
                    }
                }
            }

            // Обновляем контакты
            adapter = new ContactsAdapter(getActivity(), allContacts);
            // The fragment receives every row click, long click, call-button and message-button
            // tap through onClick.
            adapter.setClickListener(this);

            // Устанавливаем адаптер
            mRecyclerView.setAdapter(adapter);

            // Скрываем анимацию процесса загрузки контактов
            mProgressWheel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Only a reset of the contacts loader shows the wheel again; a phone loader reset changes
        // nothing on screen.
        if (loader.getId() == CONTACTS_QUERY_ID) {
            // Показываем анимацию загрузки
            mProgressWheel.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Инфлейтим пункты меню
        inflater.inflate(R.menu.contact_list_menu, menu);

        // The menu layout must contain an item with id menu_search whose action view is a
        // SearchView, or the cast and calls below fail.
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Closing the search brings back the host activity's tab bar when it was hidden. This
        // requires the fragment to be hosted by ContactsActivity, because of the cast.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                if (((ContactsActivity) getActivity()).tabHost.getVisibility()==View.GONE){
                    ((ContactsActivity) getActivity()).tabHost.setVisibility(View.VISIBLE);
                }
                // Returning false lets the SearchView do its default close, which clears the text
                // and collapses the view.
                return false;
            }
        });

        // Connects the SearchView to the host activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Returning true consumes the submit, so the SearchView does not launch a search
                // intent. Filtering happens while typing instead.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Storing the term lets onSaveInstanceState keep it across recreation.
                mSearchTerm = newText;

                // Filtering is delegated to the adapter's Filter. While a load runs the adapter is
                // detached, so typed text is stored but not applied.
                if (mRecyclerView.getAdapter() != null){
                    ((ContactsAdapter) mRecyclerView.getAdapter()).getFilter().filter(mSearchTerm);
                }

                return true;
            }
        });

        // A non-null term, possibly the empty string left by onPause, is put back without
        // submitting it.
        if (mSearchTerm != null) {
            searchView.setQuery(mSearchTerm, false);
        }
    }

    @Override
    public void onResume() {

        // When the current adapter holds no rows, the RecyclerView is left without one.
        if (adapter != null && adapter.getItemCount() == 0){
            mRecyclerView.setAdapter(null);
        }

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the remove-contacts item is handled here; every item also falls through to the
        // superclass call.
        switch (item.getItemId()) {
            case R.id.menu_remove_contacts:
                // The bulk delete screen reads contacts, so it is opened only once READ_CONTACTS
                // is held on API 23 and above. Otherwise the same permission dialog as on startup
                // is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        Intent removeContactIntent = new Intent(getActivity(), DeleteContactsActivity.class);
                        startActivity(removeContactIntent);
                    } else {

                        MaterialDialog permissionDialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.contacts_text))
                                .content(getString(R.string.permission_read_contacts_request))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNeutral(MaterialDialog dialog) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_CODE);
                                        }
                                    }
                                })
                                .neutralText(getString(R.string.dialog_ok_text))
                                .canceledOnTouchOutside(false)
                                .build();

                        permissionDialog.show();
                    }
                } else {
                    Intent removeContactIntent = new Intent(getActivity(), DeleteContactsActivity.class);
                    startActivity(removeContactIntent);
                }

                break;
            default:
                break;
        }

        // Returns the superclass result even for the handled item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Сохраняем слово поиска
        if (!TextUtils.isEmpty(mSearchTerm)) {
            // An empty or null term is not stored, and onCreate then leaves mSearchTerm null.
            outState.putString("query", mSearchTerm);
        }
    }

    @Override
    public void onClick(View v, int position, boolean isLongClick) {


        // Long clicks open an action dialog; short clicks go by the id of the tapped view: the
        // call button, the message button, or the row itself for details.
        if (isLongClick) {

            // Positions are in the adapter's current, possibly filtered, list, so the contact is
            // always read through adapter.getItem.
            longClickedContact = adapter.getItem(position);
            longClickedPosition = position;

            // A starred contact gets the menu from all_contacts_menu, whose third action clears
            // STARRED; others get all_contacts_starred_menu, whose third action sets it.
            if (longClickedContact.isStarred()) {
                final MaterialDialog.Builder dialog = CustomMaterialDialogs.createListDialog(getActivity(),
                        adapter.getItem(position).getName(), R.array.all_contacts_menu);

                MaterialDialog mDialog = dialog.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog mDialog, View mView, int mPosition, CharSequence mText) {

                        // The chosen action is found by comparing the item text with the resource
                        // array, so each branch depends on the order of entries in that array.
                        String[] actionList = getResources().getStringArray(R.array.all_contacts_menu);

                        // Получаем выбранный контакт
                        longClickedContact = adapter.getItem(longClickedPosition);

                        // The first entry opens details, the second edits, the third changes the
                        // star and the fourth deletes.
                        if (mText.toString().equals(actionList[0])) {

                            // Обработка пункта "посмотреть детали"
                            Intent contactDetailsIntent = new Intent(getActivity(), DetailsActivity.class);
                            // The Contact is passed whole as an intent extra, so Contact must be
                            // Parcelable or Serializable.
                            contactDetailsIntent.putExtra("contact_details", longClickedContact);
                            startActivity(contactDetailsIntent);
                        } else if (mText.toString().equals(actionList[1])) {

                            // Обработка пункта "изменить контакт"
                            final Uri mContactUri = ContactsContract.Contacts.getLookupUri(longClickedContact.getId(), longClickedContact.getLookupKey());

                            // The edit intent uses a lookup URI built from id and lookup key,
                            // which lets the provider find the contact even after its id changes.
                            Intent editContactIntent = new Intent(Intent.ACTION_EDIT, mContactUri);
                            editContactIntent.putExtra("finishActivityOnSaveCompleted", true);

                            startActivity(editContactIntent);
                        } else if (mText.toString().equals(actionList[2])) {

                            // Обработка пункта "убрать из избранного"

                            ContentValues contentValues = new ContentValues();

                            // The star is written to the provider only. The list is not reloaded,
                            // so the row's star state and its dialog menu stay as they were until
                            // the next load.
                            contentValues.put(ContactsContract.Contacts.STARRED, 0);

                            // The contact is matched by its id, so a contact with the same name
                            // keeps its STARRED value.
                            getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, contentValues, ContactsContract.Contacts._ID + "= ?",
                                    new String[]{String.valueOf(longClickedContact.getId())});
                        } else if (mText.toString().equals(actionList[3])) {

                            // Обработка пункта "удалить" и соответствующий диалог

                            MaterialDialog deleteDialog = new MaterialDialog.Builder(getActivity())
                                    .title(longClickedContact.getName())
                                    .content(getString(R.string.dialog_contact_confirmation_delete_text))
                                    .positiveText(getString(R.string.delete_text))
                                    .negativeText(getString(R.string.dialog_cancel_text))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Deletion is addressed by lookup key through
                                            // CONTENT_LOOKUP_URI, which removes the whole
                                            // aggregated contact.
                                            final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, longClickedContact.getLookupKey());

                                            // The delete runs on the UI thread, and its row count
                                            // is not checked.
                                            getActivity().getContentResolver().delete(uri, null, null);

                                            // The contact leaves the list too, and a new adapter
                                            // shows the rest at once.
                                            allContacts.remove(longClickedContact);
                                            adapter = new ContactsAdapter(getActivity(), allContacts);
                                            adapter.setClickListener(AllContactsFragment.this);
                                            mRecyclerView.setAdapter(adapter);

                                            // When the last contact is gone, the screen switches
                                            // to the empty state and hides the menu, as an empty
                                            // load does.
                                            if (allContacts.size() == 0){
                                                mRecyclerView.setAdapter(null);
                                                mEmptyView.setVisibility(View.VISIBLE);
                                                mEmptyView.setTypeface(regularTypeface);

                                                setHasOptionsMenu(false);
                                            }
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {

                                        }
                                    })
                                    .build();

                            deleteDialog.show();
                        }
                    }
                }).build();
                mDialog.show();
            } else {
                // Same actions as the branch above, with adding to favourites as the third entry.
                final MaterialDialog.Builder dialog = CustomMaterialDialogs.createListDialog(getActivity(),
                        adapter.getItem(position).getName(), R.array.all_contacts_starred_menu);

                MaterialDialog mDialog = dialog.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog mDialog, View mView, int mPosition, CharSequence mText) {

                        // Reads the array matching the menu that was shown, so the text comparison
                        // finds the same entries.
                        String[] actionList = getResources().getStringArray(R.array.all_contacts_starred_menu);

                        // Получаем выбранный контакт
                        longClickedContact = adapter.getItem(longClickedPosition);

                        if (mText.toString().equals(actionList[0])) {

                            // Обработка пункта "посмотреть детали"
                            Intent contactDetailsIntent = new Intent(getActivity(), DetailsActivity.class);
                            contactDetailsIntent.putExtra("contact_details", longClickedContact);
                            startActivity(contactDetailsIntent);
                        } else if (mText.toString().equals(actionList[1])) {

                            // Обработка пункта "изменить контакт"

                            final Uri mContactUri = ContactsContract.Contacts.getLookupUri(longClickedContact.getId(), longClickedContact.getLookupKey());

                            Intent editContactIntent = new Intent(Intent.ACTION_EDIT, mContactUri);
                            editContactIntent.putExtra("finishActivityOnSaveCompleted", true);

                            startActivity(editContactIntent);
                        } else if (mText.toString().equals(actionList[2])) {

                            // Обработка пункта "добавить в избранное"
                            ContentValues contentValues = new ContentValues();

                            // Like the unstar branch, this changes only the provider; the list
                            // refreshes on the next load.
                            contentValues.put(ContactsContract.Contacts.STARRED, 1);

                            getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, contentValues, ContactsContract.Contacts._ID + "= ?",
                                    new String[]{String.valueOf(longClickedContact.getId())});
                        } else if (mText.toString().equals(actionList[3])) {

                            // Обработка пункта "удалить" и соответствующий диалог

                            MaterialDialog deleteDialog = new MaterialDialog.Builder(getActivity())
                                    .title(longClickedContact.getName())
                                    .content(getString(R.string.dialog_contact_confirmation_delete_text))
                                    .positiveText(getString(R.string.delete_text))
                                    .negativeText(getString(R.string.dialog_cancel_text))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Same deletion as in the starred branch: the provider
                                            // first, then the shared list and a new adapter.
                                            final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, longClickedContact.getLookupKey());

                                            getActivity().getContentResolver().delete(uri, null, null);

                                            // Removing from allContacts keeps the list in step
                                            // with the provider without a reload.
                                            allContacts.remove(longClickedContact);
                                            adapter = new ContactsAdapter(getActivity(), allContacts);
                                            adapter.setClickListener(AllContactsFragment.this);
                                            mRecyclerView.setAdapter(adapter);

                                            if (allContacts.size() == 0){
                                                mRecyclerView.setAdapter(null);
                                                mEmptyView.setVisibility(View.VISIBLE);
                                                mEmptyView.setTypeface(regularTypeface);

                                                setHasOptionsMenu(false);
                                            }
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {

                                        }
                                    })
                                    .build();

                            deleteDialog.show();
                        }
                    }
                }).build();
                mDialog.show();
            }

        } else if (v.getId() == R.id.call_button) {

            Contact contact = adapter.getItem(position);

            // With more than one number the user picks one from a list. With exactly one it is
            // dialled at once. This branch reads the first number, so it relies on the contact
            // holding at least one.
            if (contact.getPhoneNumbers().size() > 1) {

                // The list dialog takes a String array, so the numbers are copied out of the
                // contact's list.
                String[] phones = new String[contact.getPhoneNumbers().size()];

                for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
                    phones[i] = contact.getPhoneNumbers().get(i);
                }

                // The dialog title is the localized "call" prefix followed by the contact's name.
                final MaterialDialog.Builder dialog = CustomMaterialDialogs.createListDialog(getActivity(),
                        getString(R.string.contact_call_text) + contact.getName(), phones);

                MaterialDialog mDialog = dialog.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // По сути пункт меню диалога
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The chosen list text is the number itself, so it becomes a tel: URI
                        // directly.
                        callIntent.setData(Uri.parse("tel:" + text.toString()));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // ACTION_CALL dials without confirmation and needs CALL_PHONE. If it
                            // is missing, a request is made instead, and the call is not retried:
                            // onRequestPermissionsResult only shows a toast, so the user taps
                            // again.
                            if (getActivity().checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                startActivity(callIntent);
                            } else {
                                requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION_CODE);
                            }
                        } else {
                            startActivity(callIntent);
                        }
                    }
                }).build();

                mDialog.show();

            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // Same permission handling as the list case, for the single number.
                callIntent.setData(Uri.parse("tel:" + adapter.getItem(position).getPhoneNumbers().get(0)));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    } else {
                        requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION_CODE);
                    }
                } else {
                    startActivity(callIntent);
                }
            }

        } else if (v.getId() == R.id.email_button) {
            Contact contact = adapter.getItem(position);

            // The message button works like the call button, but opens an sms: URI with
            // ACTION_VIEW, which needs no runtime permission.
            if (contact.getPhoneNumbers().size() > 1) {

                String[] phones = new String[contact.getPhoneNumbers().size()];

                for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
                    phones[i] = contact.getPhoneNumbers().get(i);
                }

                final MaterialDialog.Builder dialog = CustomMaterialDialogs.createListDialog(getActivity(),
                        getString(R.string.contact_message_to_text) + contact.getName(), phones);

                MaterialDialog mDialog = dialog.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // По сути пункт меню диалога
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // The chosen number becomes the sms: recipient, and a messaging app is
                        // opened to compose.
                        sendIntent.setData(Uri.parse("sms:" + text.toString()));
                        startActivity(sendIntent);
                    }
                }).build();

                mDialog.show();

            } else {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // With a single number the compose screen opens at once.
                sendIntent.setData(Uri.parse("sms:" + adapter.getItem(position).getPhoneNumbers().get(0)));
                startActivity(sendIntent);
            }

        } else {

            // A plain tap on the row opens the details screen with the whole contact as an extra.
            final Contact clickedContact = adapter.getItem(position);

            Intent contactDetailsIntent = new Intent(getActivity(), DetailsActivity.class);

            contactDetailsIntent.putExtra("contact_details", clickedContact);

            startActivity(contactDetailsIntent);
        }

    }

    @Override
    public void onPause() {
        // Resetting to an empty string rather than null means the next onCreateOptionsMenu sets an
        // empty query on the SearchView, and onSaveInstanceState stores nothing while the term
        // stays empty.
        super.onPause();

        // Очищаем слово поиска
        mSearchTerm = "";
    }

    /**
     * Конвертируем dp единицы в пиксели для соответствия размеров экрана
     * @param dp заданный размер в dp единицах
     * @return размер в пикселях
     */
    public int convertDPToPx(int dp){
        // Density is the pixels-per-dp factor of the current display, for example 1.5 or 2.0.
        final float scale = getResources().getDisplayMetrics().density;
        // The cast truncates. For example, 72 dp at density 2.0 gives 144 px, and at 1.33 it gives
        // 95.76, stored as 95.
        return (int) (dp * scale);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a saved new contact triggers a reload; a cancelled insert changes nothing.
        if (requestCode == INSERT_CONTACT_REQUEST && resultCode == Activity.RESULT_OK){

            // Redraws the current rows before the full reload replaces them.
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // Restarting rather than initializing the loader discards cached results, so
                    // the new contact appears. The phone query is chained again from
                    // onLoadFinished.
                    getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
                } else {
                    MaterialDialog permissionDialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.contacts_text))
                            .content(getString(R.string.permission_read_contacts_request))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                        requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_CODE);
                                    }
                                }
                            })
                            .neutralText(getString(R.string.dialog_ok_text))
                            .canceledOnTouchOutside(false)
                            .build();

                    permissionDialog.show();
                }
            } else {
                getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant recreates the activity, which rebuilds this fragment; onActivityCreated then
        // finds the permission held and starts loading.
        if (requestCode == READ_CONTACTS_PERMISSION_CODE) {
            // Пустой массив результатов означает отмену запроса
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // No loader is started here; recreation does that.
                getActivity().recreate();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                // On denial the empty view is reused as an explanation, with a button that asks
                // again.
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);
                mEmptyView.setText(R.string.permission_read_contacts_request);

                mReloadButton.setVisibility(View.VISIBLE);
                mReloadButton.setText(R.string.permission_grant_button);

                // Each denial sets a new listener on the same button, replacing the previous one.
                mReloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_CODE);
                    }
                });

                mProgressWheel.setVisibility(View.GONE);
            }
        } else if (requestCode == CALL_PHONE_PERMISSION_CODE) {
            // The toast reports the answer only; the call that asked for it is not started.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Codes not used by this fragment are passed on unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
