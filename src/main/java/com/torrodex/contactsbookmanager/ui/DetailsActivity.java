/*
 * Shows one contact's details. onCreate reads a Contact parcel from the starting intent, builds
 * its lookup URI, and sets up the toolbar, favourite button and header photo loader.
 * getContactDetails then runs a chain of Contacts Provider queries that fill three shared lists
 * (detail rows, section headers and an ordered position list), which a new CardDetailsAdapter
 * renders. The same rebuild runs again after the contact editor returns, after a ringtone is
 * picked from a file or from the chooser dialog, and after the default ringtone is restored.
 * Ringtone rows call back through onCallRingtoneClick and onCallRingtoneChoose, which share the
 * customRingtone and customRingtoneUri fields set while loading.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.CardDetailsAdapter;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.Contact;
import com.torrodex.contactsbookmanager.model.Detail;
import com.torrodex.contactsbookmanager.model.HeaderDetail;
import com.torrodex.contactsbookmanager.model.Position;
import com.torrodex.contactsbookmanager.utils.BaseActivity;
import com.torrodex.contactsbookmanager.utils.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Open selected contact details - receive contact data from intent and display contact details
 * <p>
 * This class uses implemented interface ::RingtoneClickListener to get calls from the card details
 * when the user plays/chooses call ringtone
 */
public class DetailsActivity extends BaseActivity implements CardDetailsAdapter.RingtoneClickListener,
        CardDetailsAdapter.RequestPermissionInterface {
    /**
     * Detail rows for every section in display order. Later rebuilds clear this list in place
     * rather than replacing it, so each new adapter receives the same list object.
     */
    private ArrayList<Detail> contactDetails;
    /**
     * Ordered list of what the RecyclerView shows, built as a header or a detail plus an index
     * into headerDetails or contactDetails. Example: two phones and then one email give HEADER 0,
     * DETAIL 0, DETAIL 1, HEADER 1, DETAIL 2.
     */
    private ArrayList<Position> detailPositions;
    /**
     * Contact taken from the intent. getNameDetails overwrites its name and starred flag with
     * provider values on each rebuild, and the favourite button flips the flag locally.
     */
    private Contact mCurrentContact;
    /**
     * Section titles, one for each non-empty section, recreated on each rebuild.
     */
    private ArrayList<HeaderDetail> headerDetails;
    /**
     * Request code for the contact editor. It must differ from REQUEST_CODE_PICK_SOUNDFILE so that
     * onActivityResult can tell the two results apart.
     */
    private static final int EDIT_CONTACT_REQUEST = 0;
    private Uri mContactUri;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private ImageLoader mImageLoader;
    private ImageView mImageView;
    private static final int CONTACT_NAME_QUERY_ID = 8;
    private static final int CALL_PHONE_PERMISSION_CODE = 1;
    /**
     * Text style for the organization part of the collapsing title. It is built once in onCreate
     * and reused for every title set in getOrganizationDetails.
     */
    private TextAppearanceSpan textSizeSpan;
    /**
     * Stored CUSTOM_RINGTONE string of the contact, or null when the contact uses the system
     * default. getRingtoneDetails refreshes it, and the ringtones chooser reads it to preselect
     * the current entry.
     */
    private String customRingtoneUri;
    /**
     * Ringtone for the contact's current sound, assigned only inside getRingtoneDetails.
     * onCallRingtoneClick, onCallRingtoneChoose and onPause play, stop or check it.
     */
    private Ringtone customRingtone;
    /**
     * Request code for the audio file picker started from the ringtone dialog; its result arrives
     * in onActivityResult.
     */
    private int REQUEST_CODE_PICK_SOUNDFILE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // Runs before the getString calls below, so labels fetched later use the locale chosen in
        // preferences.
        checkLanguage();

        textSizeSpan = new TextAppearanceSpan(this, R.style.organizationTextStyle);

        /**
         * Receive the "contact_details" parcelable from the intent
         * Use /mCurrentContact for current contact operations
         */
        mCurrentContact = getIntent().getParcelableExtra("contact_details");
        // The starting intent must carry a Contact under "contact_details". Without it the next
        // line throws.
        // The lookup URI is used for editing, the photo, the name and ringtone queries and the
        // ringtone writes. It identifies the contact by both id and lookup key.
        mContactUri = ContactsContract.Contacts.getLookupUri(mCurrentContact.getId(), mCurrentContact.getLookupKey());

        // Created once here; getContactDetails only clears it afterwards.
        contactDetails = new ArrayList<>();

        /**
         * Toolbar/ActionBar
         */
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);

        /**
         * RecyclerView
         */
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row changes never resize the RecyclerView itself, so it need not be measured again when
        // the adapter's content changes.
        mRecyclerView.setHasFixedSize(true);

        /**
         * CollapsingToolbarLayout
         * + ImageLoader for the header image view
         */
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Plain name as the title. getOrganizationDetails later replaces it with a two-line styled
        // title when organization data exists.
        collapsingToolbarLayout.setTitle(mCurrentContact.getName());

        /*
        Different icon for the favorites button according to current contact status
         */
        final FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button_details);
        // The icon reflects the starred flag carried in the intent. getNameDetails later reloads
        // the flag from the provider but leaves the icon unchanged.
        if (mCurrentContact.isStarred()) {
            floatingActionButton.setImageResource(R.drawable.ic_action_important_starred);
        } else {
            floatingActionButton.setImageResource(R.drawable.ic_star);
        }


        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides from the local flag before it flips. If not starred, it writes STARRED=1
                // for the contact _ID and shows the filled star. If starred, it writes 0 and shows
                // the outline star.
                if (!mCurrentContact.isStarred()) {
                    floatingActionButton.setImageResource(R.drawable.ic_action_important_starred);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 1);
                    getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                            ContactsContract.Contacts._ID + "= ?", new String[]{String.valueOf(mCurrentContact.getId())});

                } else {
                    floatingActionButton.setImageResource(R.drawable.ic_star);

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 0);
                    getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                            ContactsContract.Contacts._ID + "= ?", new String[]{String.valueOf(mCurrentContact.getId())});

                }
                // Flips the local flag after the provider write, so the next tap takes the other
                // branch.
                mCurrentContact.setStarred(mCurrentContact.isStarred() != true);
            }
        });

        // Larger of the screen height and width in pixels, passed to ImageLoader for the header
        // photo.
        int largestScreenDimension = getLargestScreenDimension();

        /**
         * ImageLoader implementation
         * Decodes sampled bitmap for the header image from the contact photo
         */
        mImageView = (ImageView) findViewById(R.id.contact_image);
        // processBitmap receives the object handed to loadImage, which is mContactUri in both
        // calls here. It decodes that contact's photo through loadContactPhoto at the loader's
        // image size.
        mImageLoader = new ImageLoader(this, largestScreenDimension) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhoto((Uri) data, getImageSize());
            }
        };
        // Placeholder avatar shown while the photo is being loaded.
        mImageLoader.setLoadingImage(R.drawable.empty_avatar_full);
        mImageLoader.setImageFadeIn(false);

        // First fill of the lists and the adapter; this also refreshes the name and starred flag
        // from the provider.
        getContactDetails();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the header photo on each start, so a photo changed while the activity was
        // stopped shows on return.
        mImageLoader.loadImage(mContactUri, mImageView);
    }

    /**
     * Load contact image from the Contacts Provider
     */
    private Bitmap loadContactPhoto(Uri photoData, int imageSize) {
        ContentResolver cr = getContentResolver();

        AssetFileDescriptor fd = null;
        Bitmap decodedBitmap = null;
        try {
            // Full-size display photo under the contact URI. Opening it throws
            // FileNotFoundException when the contact has no display photo, which leads to the
            // fallback below.
            Uri photoUri = Uri.withAppendedPath(photoData,
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            fd = cr.openAssetFileDescriptor(photoUri, "r");
            if (fd != null) {
                // A sampled decode keeps the bitmap near imageSize by imageSize instead of loading
                // the full-resolution photo into memory.
                decodedBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
                        fd.getFileDescriptor(), imageSize, imageSize);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Fallback: the provider's photo stream for mContactUri, decoded without sampling. The
            // stream is null when the contact has no photo at all.
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                    mContactUri);
            decodedBitmap = BitmapFactory.decodeStream(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }

        } finally {
            // Closes the descriptor on every path, including after the fallback. A failure to
            // close is ignored because decoding has already finished.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }
        // Null when neither the display photo nor the fallback stream produced a bitmap.
        return decodedBitmap;
    }

    private int getLargestScreenDimension() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int largestDimension;

        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        // Example: a 1080x1920 screen gives 1920 in portrait, and 1920 again in landscape, so the
        // value does not depend on orientation.
        if (screenHeight > screenWidth) {
            largestDimension = screenHeight;
        } else {
            largestDimension = screenWidth;
        }

        return largestDimension;
    }

    /**
     * Add edit contact
     * R.id.menu_edit_contact - edit contact option
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {

            case R.id.menu_edit_contact:
                // Opens the system contact editor for this contact's lookup URI.
                Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri);
                // Asks the editor to finish and return here after saving, so the result reaches
                // onActivityResult.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intent, EDIT_CONTACT_REQUEST);
                isHandled = true;
                break;

            default:
                // Other items, such as the Up arrow, are passed to the base class.
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onActivityResult - update contact view with new data
     * Handles the results of the EDIT_CONTACT_REQUEST and REQUEST_CODE_PICK_SOUNDFILE requests
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == EDIT_CONTACT_REQUEST) {
            // Only a RESULT_OK edit reloads; a cancelled edit keeps the current view.
            if (resultCode == RESULT_OK) {
                if (mImageLoader != null) {
                    // The photo may have changed in the editor, so the header image is reloaded
                    // along with the details.
                    mImageLoader.loadImage(mContactUri, mImageView);
                }

                getContactDetails();
            }

        } else if (requestCode == REQUEST_CODE_PICK_SOUNDFILE) {
            if (resultCode == RESULT_OK) {
                //Get the URI of the selected file
                final Uri uri = data.getData();

                // The chosen file's content URI is stored as text in CUSTOM_RINGTONE. The update
                // goes through the lookup URI, which targets this one contact, so no selection is
                // passed.
                ContentValues values = new ContentValues(1);
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                getContentResolver().update(mContactUri, values, null, null);
                // Rebuild so the ringtone card shows the new title and customRingtone points at
                // the new sound.
                getContactDetails();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_detail_menu, menu);
        return true;
    }

    /**
     * General method for getting contact details.
     * Initializes the headerDetails ArrayList, detailPositions ArrayList and clears the contactDetails ArrayList.
     * For every contact detail use different method to retrieve all available information for this contact.
     * Custom adapter is created and RecyclerView is set with this adapter.
     */
    private void getContactDetails() {
        // contactDetails is cleared in place, while the header and position lists are made new.
        // Each section method below appends to them, so indices restart at 0 on every rebuild.
        contactDetails.clear();
        headerDetails = new ArrayList<>();
        detailPositions = new ArrayList<>();

        // Must run first: it refreshes mCurrentContact's name, which getOrganizationDetails uses
        // to compose the toolbar title.
        getNameDetails();
        getPhoneDetails();
        getEmailDetails();
        getAddressDetails();
        // Adds no rows; it only replaces the collapsing-toolbar title.
        getOrganizationDetails();
        getChatDetails();
        getWebsiteDetails();
        // Runs last, so the ringtone card ends the list and customRingtone is set before the
        // adapter can trigger a ringtone callback.
        getRingtoneDetails();

        // A new adapter is built for each rebuild, with this activity as both the ringtone
        // listener and the permission requester.
        CardDetailsAdapter adapter = new CardDetailsAdapter(this, contactDetails, headerDetails, detailPositions);
        adapter.setRingtoneClickListener(this);
        adapter.setRequestPermissionInterface(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Get name details, set is the contact favorite or not
     */
    private void getNameDetails() {
        ContentResolver cr = getContentResolver();
        // Queries the contact row through its lookup URI for the display name and starred flag.
        Cursor cur = cr.query(mContactUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract
                .Contacts.STARRED}, null, null, null);
        while (cur.moveToNext()) {
            String contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            int isContactStarred = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
            // Any non-zero STARRED value counts as a favourite.
            if (isContactStarred != 0) {
                mCurrentContact.setStarred(true);
            } else {
                mCurrentContact.setStarred(false);
            }
            mCurrentContact.setName(contactName);
        }
        cur.close();
    }

    /**
     * Uses PhonesQueryInterface to get all available contact phone details
     */
    private void getPhoneDetails() {
        ContentResolver cr = getContentResolver();

        // Phones are matched by contact_id, not by lookup key; the columns come from the
        // PhonesQueryInterface projection.
        final Cursor phoneCursor = cr.query(PhonesQueryInterface.CONTENT_URI, PhonesQueryInterface.PROJECTION,
                "contact_id = ?", new String[]{"" + mCurrentContact.getId()}, null);
        // The header is added only when at least one phone exists, and at that moment its index is
        // headerDetails.size() - 1.
        if (phoneCursor.getCount() > 0) {
            headerDetails.add(new HeaderDetail(getString(R.string.detail_header_phone)));
            detailPositions.add(new Position(Position.Type.HEADER, headerDetails.size() - 1));
        }

        while (phoneCursor.moveToNext()) {
            String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

            Detail newPhoneDetail = new Detail();
            String phoneType;

            // Maps the provider's numeric type to a localised label. TYPE_CUSTOM uses the user's
            // own LABEL, and any type not listed falls back to the mobile label.
            switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    phoneType = getString(R.string.contact_type_mobile);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    phoneType = getString(R.string.contact_type_home);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    phoneType = getString(R.string.contact_type_work);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    phoneType = getString(R.string.contact_type_fax_work);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    phoneType = getString(R.string.contact_type_fax_home);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    phoneType = getString(R.string.contact_type_pager);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    phoneType = getString(R.string.contact_type_other);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                    phoneType = getString(R.string.contact_type_callback);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    phoneType = getString(R.string.contact_type_work_mobile);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    phoneType = getString(R.string.contact_type_other_fax);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    phoneType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    break;
                default:
                    phoneType = getString(R.string.contact_type_mobile);
                    break;
            }

            newPhoneDetail.setPrimaryTitle(phoneNumber);
            newPhoneDetail.setSecondaryTitle(phoneType);
            newPhoneDetail.setIconId(R.drawable.ic_action_call);
            newPhoneDetail.setType(Detail.Type.PHONE);
            // Phone rows carry a second, SMS icon besides the call icon.
            newPhoneDetail.setSecondaryIconId(R.drawable.ic_sms);

            contactDetails.add(newPhoneDetail);
            // The position points at the row just appended; for example, the third entry in
            // contactDetails gets index 2.
            detailPositions.add(new Position(Position.Type.DETAIL, contactDetails.size() - 1));
        }
        phoneCursor.close();
    }

    /**
     * Query for getting contact email details
     */
    public void getEmailDetails() {
        // emlRecs holds distinct addresses in first-seen order; emlRecsHS holds their lower-case
        // forms for duplicate checks.
        ArrayList<String> emlRecs = new ArrayList<>();
        HashSet<String> emlRecsHS = new HashSet<>();
        ContentResolver cr = getContentResolver();
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL
        };
        // Sort order: rows whose display name has no '@' come first (1 before 2), then rows by
        // display name, then by address ignoring case.
        String order =
                "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + ", "
                        + ContactsContract.CommonDataKinds.Email.DATA
                        + " COLLATE NOCASE";
        // Skips empty addresses and matches the contact through the lookup column, with the key
        // bound as the argument.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''" + " AND lookup = ?";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter,
                new String[]{mCurrentContact.getLookupKey()}, order);
        // moveToFirst both tests for rows and positions the cursor. The header is therefore added
        // only for a non-empty result, and the do-while starts on the first row.
        if (cur.moveToFirst()) {
            headerDetails.add(new HeaderDetail(getString(R.string.detail_header_email)));
            detailPositions.add(new Position(Position.Type.HEADER, headerDetails.size() - 1));

            do {
                String emailAddress = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int emailType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                // HashSet.add returns false for a lower-cased address already seen, so an address
                // that differs from an earlier one only by letter case gets no row.
                if (emlRecsHS.add(emailAddress.toLowerCase())) {
                    emlRecs.add(emailAddress);

                    Detail newEmailDetail = new Detail();
                    newEmailDetail.setPrimaryTitle(emailAddress);

                    // Stays empty for types not listed below, which leaves the secondary title
                    // blank.
                    String emailTypeString = "";

                    switch (emailType) {
                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                            emailTypeString = getString(R.string.contact_type_work);
                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                            emailTypeString = getString(R.string.contact_type_home);
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                            emailTypeString = getString(R.string.contact_type_other);
                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                            emailTypeString = getString(R.string.contact_type_mobile);
                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                            emailTypeString = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                            break;

                    }
                    newEmailDetail.setSecondaryTitle(emailTypeString);
                    newEmailDetail.setIconId(R.drawable.ic_custom_email);
                    newEmailDetail.setType(Detail.Type.EMAIL);

                    contactDetails.add(newEmailDetail);
                    detailPositions.add(new Position(Position.Type.DETAIL, contactDetails.size() - 1));
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Get contact organization details and show them under the name in the collapsing title
     */
    private void getOrganizationDetails() {
        // Selects this contact's organization data rows by MIME type and lookup key.
        String organizationWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.LOOKUP_KEY + "=?";
        ContentResolver cr = getContentResolver();
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        Cursor organizationCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                        ContactsContract.CommonDataKinds.Organization.TITLE},
                organizationWhere,
                new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        mCurrentContact.getLookupKey()},
                null);
        // Each row replaces the title, so with several organization rows the last one wins. With
        // no rows, the plain name set in onCreate remains.
        if (organizationCursor.moveToFirst()) {
            do {
                String company = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                String title = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

                // A null title or company becomes an empty string, so trim and isEmpty can run on
                // it.
                if (title == null) {
                    title = "";
                }
                if (company == null) {
                    company = "";
                }

                title = title.trim();
                company = company.trim();

                // Three layouts: both parts give "name\ntitle, company"; company only gives
                // "name\ncompany"; otherwise "name\ntitle", which is just the name and a newline
                // when both parts are empty.
                if (!title.isEmpty() && !company.isEmpty()) {
                    String wholeTitle = mCurrentContact.getName() + "\n" + title + ", " + company;
                    Spannable spannableString = new SpannableString(wholeTitle);
                    // The span covers the title, the two characters of ", " and the company.
                    // Example: a 3-character name, title "CTO" and company "Lab" give start 4 and
                    // end 4+3+2+3 = 12, the full string length.
                    spannableString.setSpan(textSizeSpan,
                            wholeTitle.indexOf(title),
                            wholeTitle.indexOf(title) + title.length() + 2 + company.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    collapsingToolbarLayout.setTitle(spannableString);
                } else if (title.isEmpty() && !company.isEmpty()) {
                    String wholeTitle = mCurrentContact.getName() + "\n" + company;
                    Spannable spannableString = new SpannableString(wholeTitle);
                    spannableString.setSpan(textSizeSpan,
                            wholeTitle.indexOf(company),
                            wholeTitle.indexOf(company) + company.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    collapsingToolbarLayout.setTitle(spannableString);
                } else {
                    String wholeTitle = mCurrentContact.getName() + "\n" + title;
                    Spannable spannableString = new SpannableString(wholeTitle);
                    spannableString.setSpan(textSizeSpan,
                            wholeTitle.indexOf(title),
                            wholeTitle.indexOf(title) + title.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    collapsingToolbarLayout.setTitle(spannableString);
                }
            } while (organizationCursor.moveToNext());
        }
        organizationCursor.close();
    }

    /**
     * Get contact address details
     */
    private void getAddressDetails() {
        ContentResolver cr = getContentResolver();
        // Get all address details
        Uri addrUri = Uri.withAppendedPath(mContactUri,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // The MIME type is a constant inlined as a quoted literal, so no selection arguments are
        // needed; rows come from the data directory under the lookup URI.
        String selection = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
        Cursor addressCursor = cr.query(addrUri,
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredPostal._ID,
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.LABEL},
                selection, null, null);
        // Header only for a non-empty result, the same pattern as for phones.
        if (addressCursor.getCount() > 0) {
            headerDetails.add(new HeaderDetail(getString(R.string.detail_header_address)));
            detailPositions.add(new Position(Position.Type.HEADER, headerDetails.size() - 1));
        }
        while (addressCursor.moveToNext()) {
            String fullAddress = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
            int addressType = addressCursor.getInt(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
            String addressTypeString = "";

            // Maps the address type to a label. The custom case reads the label column, and
            // unlisted types leave the label empty.
            switch (addressType) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    addressTypeString = getString(R.string.contact_type_home);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    addressTypeString = getString(R.string.contact_type_work);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                    addressTypeString = getString(R.string.contact_type_other);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                    addressTypeString = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                    break;
            }


            // Detail built from the formatted address, its type label and a place icon.
            Detail newAddressDetail = new Detail(fullAddress, addressTypeString, R.drawable.ic_place);
            newAddressDetail.setType(Detail.Type.ADDRESS);
            contactDetails.add(newAddressDetail);
            detailPositions.add(new Position(Position.Type.DETAIL, contactDetails.size() - 1));
        }
        addressCursor.close();
    }

    /**
     * Get contact chat details
     */
    private void getChatDetails() {
        // Selects this contact's instant-messaging rows by MIME type and lookup key.
        String chatWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.LOOKUP_KEY + "=?";
        ContentResolver cr = getContentResolver();

        Cursor chatCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Im.DATA,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL},
                chatWhere,
                new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                        mCurrentContact.getLookupKey()},
                null);

        // Header only when the contact has at least one chat entry.
        if (chatCursor.getCount() > 0) {
            headerDetails.add(new HeaderDetail(getString(R.string.detail_header_chat)));
            detailPositions.add(new Position(Position.Type.HEADER, headerDetails.size() - 1));
        }
        while (chatCursor.moveToNext()) {
            String instantMessageProfile = chatCursor.getString(chatCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
            int instantMessageProtocol = chatCursor.getInt(chatCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
            String chatProtocol = "";

            // Fixed protocol names are shown as they are, not localised. PROTOCOL_CUSTOM shows the
            // user's own protocol name, and other values leave it empty.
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

            // Detail built from the handle and the protocol name; the icon is set separately.
            Detail newChatDetail = new Detail(instantMessageProfile, chatProtocol);
            newChatDetail.setType(Detail.Type.CHAT);
            newChatDetail.setIconId(R.drawable.ic_action_chat);

            contactDetails.add(newChatDetail);
            detailPositions.add(new Position(Position.Type.DETAIL, contactDetails.size() - 1));
        }
        chatCursor.close();
    }

    /**
     * Get contact website details
     */
    private void getWebsiteDetails() {
        ContentResolver cr = getContentResolver();
        // Get all website details
        Uri websiteUri = Uri.withAppendedPath(mContactUri,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        // Website rows are selected the same way as addresses: the literal MIME type within the
        // contact's data directory.
        String selection = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
        Cursor websiteCursor = cr.query(websiteUri,
                new String[]{
                        ContactsContract.CommonDataKinds.Website._ID,
                        ContactsContract.CommonDataKinds.Website.URL,
                        ContactsContract.CommonDataKinds.Website.TYPE,
                        ContactsContract.CommonDataKinds.Website.LABEL},
                selection, null, null);

        // Header only when at least one website exists.
        if (websiteCursor.getCount() > 0) {
            headerDetails.add(new HeaderDetail(getString(R.string.detail_header_website)));
            detailPositions.add(new Position(Position.Type.HEADER, headerDetails.size() - 1));
        }

        while (websiteCursor.moveToNext()) {
            String websiteURL = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
            int websiteType = websiteCursor.getInt(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
            String websiteTypeString = "";

            // Maps the website type to a label. The custom case reads the LABEL column, and
            // unlisted types leave the label empty.
            switch (websiteType) {
                case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                    websiteTypeString = getString(R.string.contact_type_homepage);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                    websiteTypeString = getString(R.string.contact_type_blog);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                    websiteTypeString = getString(R.string.contact_type_profile);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                    websiteTypeString = getString(R.string.contact_type_home);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                    websiteTypeString = getString(R.string.contact_type_work);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                    websiteTypeString = getString(R.string.contact_type_ftp);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                    websiteTypeString = getString(R.string.contact_type_other);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                    websiteTypeString = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                    break;
            }

            Detail newWebsiteDetail = new Detail(websiteURL, websiteTypeString, R.drawable.ic_web);
            newWebsiteDetail.setType(Detail.Type.WEBSITE);
            contactDetails.add(newWebsiteDetail);
            detailPositions.add(new Position(Position.Type.DETAIL, contactDetails.size() - 1));
        }
        websiteCursor.close();
    }

    /**
     * Get custom Contact Card Ringtone
     */
    private void getRingtoneDetails() {
        // Reads only the CUSTOM_RINGTONE column of the contact row.
        String[] projection = new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE};
        ContentResolver cr = getContentResolver();
        Cursor ringtoneCursor = cr.query(mContactUri, projection,
                null, null, null);

        // One header, and then one card for each returned row.
        if (ringtoneCursor.getCount() > 0) {
            headerDetails.add(new HeaderDetail(getString(R.string.detail_header_ringtone)));
            detailPositions.add(new Position(Position.Type.HEADER, headerDetails.size() - 1));
        }

        while (ringtoneCursor.moveToNext()) {
            // Also stored in the field, so the chooser dialog can preselect this URI later.
            customRingtoneUri = ringtoneCursor.getString(ringtoneCursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
            /**
             * Create new Detail for the ringtone; Check if there is ringtone. Default? Custom -> Assign it
             */
            Detail ringtoneDetail = new Detail();
            ringtoneDetail.setPrimaryTitle(getString(R.string.detail_call_ringtone_text));

            RingtoneManager ringtoneManager = new RingtoneManager(this);

            // Null means no custom ringtone: the card says "Default", and customRingtone plays the
            // system default ringtone URI.
            if (customRingtoneUri == null) {
                ringtoneDetail.setSecondaryTitle("Default");
                customRingtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
            } else {
                // Otherwise the stored URI is parsed, and the title the ringtone reports for
                // itself becomes the card's secondary text.
                customRingtone = RingtoneManager.getRingtone(this, Uri.parse(customRingtoneUri));
                ringtoneDetail.setSecondaryTitle(customRingtone.getTitle(this));
            }

            ringtoneDetail.setIconId(R.drawable.ic_ringtone);
            ringtoneDetail.setSecondaryIconId(R.drawable.ic_play);
            ringtoneDetail.setType(Detail.Type.CALL_RINGTONE);


            contactDetails.add(ringtoneDetail);
            detailPositions.add(new Position(Position.Type.DETAIL, contactDetails.size() - 1));
        }
        ringtoneCursor.close();
    }

    /**
     * Implemented method from the ::RingtoneClickListener interface communication with the adapter
     * Play current contact ringtone
     */
    @Override
    public void onCallRingtoneClick() {
        // Toggles playback of the same Ringtone object, so a second call stops what the first call
        // started.
        if (customRingtone.isPlaying()) {
            customRingtone.stop();
        } else {
            customRingtone.play();
        }
    }

    /**
     * Implemented method from the ::RingtoneClickListener interface communication with the adapter
     * Choose new ringtone to the contact Ringtone field
     */
    @Override
    public void onCallRingtoneChoose() {
        // Stops playback started from the card before the chooser opens, so it cannot overlap a
        // preview.
        if (customRingtone.isPlaying()) {
            customRingtone.stop();
        }

        /**
         * Create dialog for the ringtone choice
         */
        final MaterialDialog ringtoneDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.ringtone_title))
                .customView(R.layout.dialog_ringtone_chooser, false)
                .build();

        View view = ringtoneDialog.getCustomView();

        // The buttons are wired only when the custom view exists; the dialog is shown in either
        // case.
        if (view != null) {
            /**
             * Button for the default Ringtone choice
             */
            Button defaultRingtoneButton = (Button) view.findViewById(R.id.default_ringtone);
            defaultRingtoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues values = new ContentValues(1);
                    // A null value clears CUSTOM_RINGTONE, so the contact falls back to the
                    // default. The byte[] cast selects a single put overload for the null literal.
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, (byte[]) null);
                    getContentResolver().update(mContactUri, values, null, null);
                    // Rebuild before dismissing, so the card shows "Default" again.
                    getContactDetails();
                    ringtoneDialog.dismiss();
                }
            });

            /**
             * Check which ringtone is default and which is last chosen by the user for the contact
             * Show MaterialDialog, which contains all available ringtones for the current phone
             */
            Button ringtonesButton = (Button) view.findViewById(R.id.ringtone_defaults);
            ringtonesButton.setOnClickListener(new View.OnClickListener() {
                // Ringtone from the latest tap, kept in the listener so that the dismiss listener
                // can stop it.
                Ringtone ringtone;

                @Override
                public void onClick(View v) {
                    final RingtoneManager manager = new RingtoneManager(DetailsActivity.this);
                    // Lists only phone ringtones, not notification or alarm sounds.
                    manager.setType(RingtoneManager.TYPE_RINGTONE);

                    Cursor ringtoneCursor = manager.getCursor();

                    // The array is sized to the ringtone count, and each title is stored at its
                    // cursor position. Dialog index i therefore matches the manager index i used
                    // by getRingtone and getRingtoneUri below.
                    String[] ringtoneTitles = new String[ringtoneCursor.getCount()];

                    while (ringtoneCursor.moveToNext()) {
                        int curPos = ringtoneCursor.getPosition();
                        Ringtone currentRingtone = manager.getRingtone(curPos);
                        ringtoneTitles[curPos] = currentRingtone.getTitle(DetailsActivity.this);
                    }

                    Uri uri;

                    // Preselects the current sound: the stored custom URI, or the system default
                    // ringtone when none is stored.
                    if (customRingtoneUri != null) {
                        uri = Uri.parse(customRingtoneUri);
                    } else {
                        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }

                    // Index in the manager's list, or -1 when the URI is not among the listed
                    // ringtones, for example an audio file picked from storage.
                    int position = manager.getRingtonePosition(uri);

                    final MaterialDialog ringtoneChooserDialog = new MaterialDialog.Builder(DetailsActivity.this)
                            .title(getString(R.string.ringtones_dialog))
                            .items(ringtoneTitles)
                            .alwaysCallSingleChoiceCallback()
                            .itemsCallbackSingleChoice(position, new MaterialDialog.ListCallbackSingleChoice() {
                                // alwaysCallSingleChoiceCallback makes this run on every tap, not
                                // only on confirm, so each tap previews the tapped ringtone.
                                // Returning true accepts the tap as the selection.
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    try {
                                        ringtone = manager.getRingtone(which);
                                        ringtone.play();
                                    } catch (StaleDataException e) {
                                        // If the manager's cursor has gone stale, the chooser
                                        // closes instead of playing.
                                        e.printStackTrace();
                                        dialog.dismiss();
                                    }
                                    return true;
                                }
                            })
                            .callback(new MaterialDialog.ButtonCallback() {
                                // autoDismiss(false) keeps the dialog open when a button is
                                // pressed, so each callback here dismisses it itself.
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The selected index is mapped back to a URI through the same
                                    // manager that filled the list.
                                    int position = dialog.getSelectedIndex();
                                    Uri uri = null;
                                    try {
                                        uri = manager.getRingtoneUri(position);
                                    } catch (StaleDataException e) {
                                        e.printStackTrace();
                                        dialog.dismiss();
                                        return;
                                    }

                                    // Only a resolved URI is written and followed by a rebuild;
                                    // the dialog closes either way.
                                    if (uri != null) {
                                        ContentValues cv = new ContentValues(1);
                                        cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                                        getContentResolver().update(mContactUri, cv, null, null);
                                        getContactDetails();
                                    }

                                    dialog.dismiss();
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Every way of closing (confirm, cancel, stale cursor, back)
                                    // ends here, so a preview still playing is stopped.
                                    if (ringtone != null && ringtone.isPlaying()) {
                                        ringtone.stop();
                                    }
                                }
                            })
                            .positiveText(getString(R.string.confirm_label))
                            .negativeText(getString(R.string.cancel_label))
                            .autoDismiss(false)
                            .build();
                    // The small choice dialog closes before the ringtone list opens.
                    ringtoneDialog.dismiss();
                    ringtoneChooserDialog.show();
                }
            });

            Button openMusicFileButton = (Button) view.findViewById(R.id.ringtone_choose_file);
            openMusicFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts any audio content. The chosen URI comes back in onActivityResult
                    // under REQUEST_CODE_PICK_SOUNDFILE.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_audio_file_title)), REQUEST_CODE_PICK_SOUNDFILE);
                    ringtoneDialog.dismiss();
                }
            });
        }

        ringtoneDialog.show();
    }

    @Override
    protected void onPause() {
        // When the activity leaves the foreground, a playing ringtone is stopped and true is
        // passed to the adapter's static setIsCallPlaying.
        if (customRingtone.isPlaying()) {
            customRingtone.stop();
            CardDetailsAdapter.setIsCallPlaying(true);
        }
        super.onPause();
    }

    private void checkLanguage() {
        // Reads the "language" preference, defaulting to "English". Only "English" and "Български"
        // change the locale; any other value leaves it as it is.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "English");
        if (language.equals("English")) {
            Locale locale = new Locale("en", "US");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Sets the JVM default locale and this activity's resource configuration, so later
            // getString calls return strings in that language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        } else if (language.equals("Български")) {
            Locale locale = new Locale("bg");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Implemented from the RecyclerView adapter interface method concerning runtime permission
     */
    @Override
    public void adapterRequestsPermission() {
        int currentSdk = android.os.Build.VERSION.SDK_INT;

        // Runtime permission requests exist only from API 23 (M); on older versions nothing is
        // requested here.
        if (currentSdk >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    CALL_PHONE_PERMISSION_CODE);
        }
    }

    /**
     * onRequestPermissionResult for the new runtime permission system, which is present in Android M
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case CALL_PHONE_PERMISSION_CODE:
                // An interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The toasts only report the outcome; no call is placed here.
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other request codes are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
