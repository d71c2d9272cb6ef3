/*
 * Lists the visible contact groups together with their members, built from two loads run in
 * sequence. On Marshmallow and later, onStart first checks READ_CONTACTS: if it is granted the
 * membership load starts, and if not a grant prompt is shown instead. Membership rows are folded
 * into one GroupContact per contact id that holds all of its group ids. The second load reads the
 * visible groups, keeping one Group per title, and each contact is added to the members of every
 * kept group whose id it holds. The result is handed to a new GroupsAdapter. A granted permission
 * recreates the activity, while a denial shows the prompt again.
 */
package com.torrodex.contactsbookmanager.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.GroupsAdapter;
import com.torrodex.contactsbookmanager.interfaces.GroupsQueryInterface;
import com.torrodex.contactsbookmanager.model.Group;
import com.torrodex.contactsbookmanager.model.GroupContact;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class GroupsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids. GROUP_IDS_TITLES_QUERY_ID is only restarted from the DATA_QUERY_ID completion,
     * because the group pass reads allGroupContacts.
     */
    private final static int DATA_QUERY_ID = 4;
    private final static int GROUP_IDS_TITLES_QUERY_ID = 5;

    /**
     * State shared by the two onLoadFinished branches: contacts with their group ids from the
     * first load, and groups with their members from the second.
     */
    private ArrayList<GroupContact> allGroupContacts;
    private ArrayList<Group> allGroups;

    private ProgressWheel mProgressWheel;
    private TextView mEmptyView;
    private Button mReloadButton;
    private RecyclerView mRecyclerView;

    /**
     * Loaded in onViewCreated and used by the prompt text in onStart and
     * onRequestPermissionsResult, which both run after the view exists.
     */
    private Typeface regularTypeface;

    // Request codes
    private static final int INSERT_GROUP_REQUEST = 13;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment receive the options menu callbacks.
        setHasOptionsMenu(true);

        // Both lists are created once per fragment instance and cleared in onLoadFinished before
        // each delivery.
        allGroupContacts = new ArrayList<>();
        allGroups = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groups, container, false);
        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel_groups);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.groups_recycler_view);
        mReloadButton = (Button) rootView.findViewById(R.id.groups_reload_button);
        mEmptyView = (TextView) rootView.findViewById(R.id.groups_empty_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(false);

        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getActivity())
                        .build());

        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AppTypeface-Regular.ttf");

    }

    @Override
    public void onStart() {
        super.onStart();

        // Below Marshmallow, permissions are granted at install time, so the load starts without a
        // check. Since this runs in onStart, the data is reloaded each time the fragment starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // For Marshmallow check if permission is granted
            int hasReadContactsPermission = getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS);

            if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {

                getLoaderManager().restartLoader(DATA_QUERY_ID, null, this);

            } else {

                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);
                mEmptyView.setText(R.string.permission_read_contacts_request);

                mReloadButton.setVisibility(View.VISIBLE);
                mReloadButton.setText(R.string.permission_grant_button);

                mReloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog has only a neutral button, and touching outside does not
                        // close it. Pressing the button sends the runtime permission request.
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.contacts_text))
                                .content(getString(R.string.permission_read_contacts_request))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNeutral(MaterialDialog dialog) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // The result comes back to onRequestPermissionsResult
                                            // under this same request code.
                                            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, ContactsActivity.READ_CONTACTS_PERMISSION_CODE);
                                        }
                                    }
                                })
                                .neutralText(getString(R.string.dialog_ok_text))
                                .canceledOnTouchOutside(false)
                                .build();

                        dialog.show();

                    }
                });

                mProgressWheel.setVisibility(View.GONE); // Stop animation of progress wheel

            }

        } else {
            // Lower then Marshamallow
            getLoaderManager().restartLoader(DATA_QUERY_ID, null, this);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        switch (id) {

            case DATA_QUERY_ID: // First query that get all contacts that are member of some group
                mProgressWheel.setVisibility(View.VISIBLE);
                // Reads, for each group-membership data row of a contact that has a phone number,
                // the contact id, its display name and data1, which holds the group row id. No
                // sort order is given.
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                ContactsContract.Data.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Organization.DATA1
                        },
                        ContactsContract.Data.MIMETYPE + "=? AND " +
                                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
                        new String[]{
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                        },
                        null);
                break;

            case GROUP_IDS_TITLES_QUERY_ID:
                // Only groups marked visible are read. A contact's ids for hidden groups match
                // nothing in the pass below.
                cursorLoader = new CursorLoader(
                        getActivity(),
                        GroupsQueryInterface.CONTENT_URI,
                        GroupsQueryInterface.PROJECTION,
                        ContactsContract.Groups.GROUP_VISIBLE + "=1",
                        null,
                        null);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == DATA_QUERY_ID) {

            // onLoadFinished only appends, so the list is emptied before every delivery.
            allGroupContacts.clear();

            while (data.moveToNext()) {

                long id = data.getLong(data.getColumnIndex(ContactsContract.CommonDataKinds.Organization.CONTACT_ID));
                String nameFromContact = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                int groupID = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA1));

                // Create or find existing unique instance of GroupContact
                GroupContact selectedContact = null;

                // Merges rows by contact id. For example, rows (7, group 2) and (7, group 5) give
                // one GroupContact with id 7 and group ids 2 and 5.
                for (GroupContact groupContact : allGroupContacts) {
                    if (groupContact != null && groupContact.getId() == id) {
                        selectedContact = groupContact;
                        break;
                    }
                }

                if (selectedContact != null) {
                    // If this contact already exists add new group id
                    selectedContact.addGroupID(groupID);
                } else {
                    // If contact not exists it means it is new contact so create and add to list
                    GroupContact temp = new GroupContact();
                    temp.setName(nameFromContact);
                    temp.setId(id);
                    temp.addGroupID(groupID);

                    allGroupContacts.add(temp);
                }

            }

            // Load ids and titles of visible groups
            getLoaderManager().restartLoader(
                    GROUP_IDS_TITLES_QUERY_ID,
                    null,
                    this);

        } else if (loader.getId() == GROUP_IDS_TITLES_QUERY_ID) {

            // Emptied for the same reason as allGroupContacts: each delivery rebuilds the list
            // from scratch.
            allGroups.clear();

            int maxGroupID = -1; // For remember the higher groud id value

            while (data.moveToNext()) {
                int groupId = data.getInt(data.getColumnIndex(ContactsContract.Groups._ID));
                String groupTitle = data.getString(data.getColumnIndex(ContactsContract.Groups.TITLE));

                // A later group with the same title is skipped, and only the first id seen for
                // that title is kept.
                boolean isNewTitle = true;

                // Check if group with same title already exists in array list
                for (Group group : allGroups) {
                    // The comparison is exact and case-sensitive, so "Family" and "family" are
                    // kept as two groups.
                    if (group.getTitle().equals(groupTitle)) {
                        isNewTitle = false;
                        break;
                    }
                }

                if (isNewTitle) {
                    Group gr = new Group();

                    gr.setId(groupId);
                    gr.setTitle(groupTitle);

                    // Tracks the largest id among the kept groups. Its value is not read after the
                    // loop.
                    if (groupId > maxGroupID) maxGroupID = groupId; // check if this is higher group ID

                    ArrayList<GroupContact> groupContacts = gr.getGroupMembers(); // Get list of members

                    gr.setGroupMembers(groupContacts);

                    allGroups.add(gr);
                }

            }

            // Phase 2: Check for matching of allGroupContacts groupIDs to allGroups IDs

            for (GroupContact groupContact : allGroupContacts) {

                ArrayList<Integer> contactGroups = groupContact.getGroupIDs();

                // Only the first entry is tested. A contact whose first group id is -1 is not
                // added to any group.
                if (contactGroups.get(0) != -1) {

                    // Create list of groups
                    ArrayList<Group> selectedGroupsList = new ArrayList<>();

                    // Groups are visited in allGroups order, and every id of the contact that
                    // equals a group's id selects that group. For example, contact ids [2, 5]
                    // against groups with ids [5, 2, 9] select 5, then 2. An id held only by a
                    // group dropped as a duplicate title selects nothing.
                    for (Group gr : allGroups) {

                        for (int id : contactGroups) {
                            if (gr.getId() == id) {
                                selectedGroupsList.add(gr);
                            }
                        }

                    }

                    // Then add this contact to found groups members list
                    if (selectedGroupsList.size() > 0) {
                        for (Group temp : selectedGroupsList) {

                            // The contact is appended to the member list, and the list is set back
                            // on the group.
                            ArrayList<GroupContact> newMemberList = temp.getGroupMembers();
                            newMemberList.add(groupContact);
                            temp.setGroupMembers(newMemberList);

                        }
                    }

                }
            }

            // A new adapter is set after every completed group load, so it always shows the
            // freshly rebuilt lists.
            GroupsAdapter groupAdapter = new GroupsAdapter(getActivity(), allGroups);
            mRecyclerView.setAdapter(groupAdapter);

            mProgressWheel.setVisibility(View.GONE); // Stop animation of progress wheel

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ### START INSERT GROUP REQUEST ###

        if (requestCode == INSERT_GROUP_REQUEST) {

            // Only a toast is shown. No reload is started here, so the list changes only the next
            // time onStart runs.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "Adding group...", Toast.LENGTH_SHORT).show();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Cancelling...", Toast.LENGTH_SHORT).show();
            }

        }

        // ### END INSERT GROUP REQUEST ###

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == ContactsActivity.READ_CONTACTS_PERMISSION_CODE) {
            // An empty result array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Recreating the activity rebuilds this fragment, and its onStart then finds the
                // permission granted and starts the load.
                getActivity().recreate(); // Restart activity
            } else {

                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();

                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setTypeface(regularTypeface);
                mEmptyView.setText(R.string.permission_read_contacts_request);

                mReloadButton.setVisibility(View.VISIBLE);
                mReloadButton.setText(R.string.permission_grant_button);

                // After a denial, the button asks for the permission directly, without the
                // explanatory dialog used in onStart.
                mReloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, ContactsActivity.READ_CONTACTS_PERMISSION_CODE);
                    }
                });

                mProgressWheel.setVisibility(View.GONE); // Stop animation of progress wheel

            }
        } else {
            // Request codes this fragment does not handle are passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
