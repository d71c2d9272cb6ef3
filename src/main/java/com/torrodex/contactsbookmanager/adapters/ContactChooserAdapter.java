/*
 * Fills a list with one row per contact and, after them, one row giving the total. getCount adds
 * the extra row only when the list is not empty, getItemViewType marks the position equal to the
 * list size as that row, and getView inflates and binds the matching layout. Views are reused
 * through holders set as tags on first inflation. Contact rows show the name, the first phone
 * number labelled by its type, and the contact picture or a default avatar, drawn round.
 */
package com.torrodex.contactsbookmanager.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.Contact;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter for displaying the contacts to choose from, followed by their total count
 *
 */
public class ContactChooserAdapter extends BaseAdapter {

    //================= ADAPTER DECLARATION ==================

    private static final int TOTAL_COUNT_TYPE = 1;
    private Context mContext;
    private ArrayList<Contact> mContactArrayList;

    /**
     * Initialize adapter
     *
     * @param context - context of the calling activity/fragment
     * @param items   - ArrayList with the contacts to display
     */
    public ContactChooserAdapter(Context context, ArrayList<Contact> items) {
        mContext = context;
        // The adapter keeps the caller's list itself, so the counts and rows follow whatever that
        // list holds when the view asks for them.
        mContactArrayList = items;
    }

    @Override
    public int getCount() {
        // With no contacts there are no rows at all, not even the total; with three contacts there
        // are four rows, positions 0 to 2 for contacts and 3 for the total.
        return mContactArrayList.size() == 0 ? 0 : mContactArrayList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Reads the contact list directly, so callers pass only contact positions, below the list
        // size.
        return mContactArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    //================= VIEW HOLDER  ==================
    private class ChooserViewHolder {
        /**
         * Views of one contact row, found once when the row is inflated and kept as its tag so
         * recycled rows skip the lookups.
         */
        ImageView mIcon;
        TextView mNameText;
        TextView mPhoneText;
    }

    private class TotalCountViewHolder {
        /**
         * Count text of the total row, kept as that row's tag.
         */
        TextView mTotalCount;
    }


    //================= ADAPTER METHODS ==================

    @Override
    public int getViewTypeCount() {
        // Contact rows use type 0 from BaseAdapter and the total row uses TOTAL_COUNT_TYPE; both
        // values must stay below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position right after the last contact is the total row; BaseAdapter gives 0 for
        // every other position. Example: with five contacts, position 5 is the total.
        return position == mContactArrayList.size() ? TOTAL_COUNT_TYPE : super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //check if current position is for total number, or just single item
        if (getItemViewType(position) == TOTAL_COUNT_TYPE) {
            // The count text is written on every call, so a recycled total view shows the current
            // count.
            if (convertView == null) {
                // The total view is inflated once and tagged with its holder; the list hands back
                // only views of the same type, so the tag cast below holds for recycled views.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.total_contacts_layout, parent, false);
                TotalCountViewHolder holder = new TotalCountViewHolder();
                holder.mTotalCount = (TextView) convertView.findViewById(R.id.total_contacts_count);
                convertView.setTag(holder);
            }

            ((TotalCountViewHolder) convertView.getTag()).mTotalCount.setText(mContext.getString(R.string.total_contacts_text) + mContactArrayList.size());
        } else {
            //create view holder in order to lighten the list
            ChooserViewHolder viewHolder;
            // A view passed in for this type was made in this branch and so carries a
            // ChooserViewHolder tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_chooser_item_layout, parent, false);
                viewHolder = new ChooserViewHolder();
                viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.contact_icon);
                viewHolder.mNameText = (TextView) convertView.findViewById(R.id.name_text);
                viewHolder.mPhoneText = (TextView) convertView.findViewById(R.id.phone_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChooserViewHolder) convertView.getTag();
            }

            //handle a contact from current position
            Contact currentContact = (Contact) getItem(position);
            viewHolder.mNameText.setText(currentContact.getName());
            //add first phone number of the contact (if there are any avaliable)
            if (currentContact.getHasPhoneNumbers() && currentContact.getAllPhoneTypes().size() > 0) {
                //handle different type of phone number
                String phoneString;
                // The label comes from the type of the first number, matched against the
                // ContactsContract phone types; each case writes the label, a colon and space,
                // then the first number, so a mobile number reads as the mobile label, ": ", and
                // the number.
                switch (currentContact.getPhoneType(0)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneString = mContext.getString(R.string.contact_type_home) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneString = mContext.getString(R.string.contact_type_mobile) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneString = mContext.getString(R.string.contact_type_work) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneString = mContext.getString(R.string.contact_type_fax_work) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneString = mContext.getString(R.string.contact_type_fax_home) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        phoneString = mContext.getString(R.string.contact_type_pager) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        phoneString = mContext.getString(R.string.contact_type_other) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        phoneString = mContext.getString(R.string.contact_type_callback) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        phoneString = mContext.getString(R.string.contact_type_other_fax) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        phoneString = mContext.getString(R.string.contact_type_work_mobile) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        phoneString = mContext.getString(R.string.contact_type_work_pager) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        // A custom type uses the contact's own label for its first number instead
                        // of a string resource.
                        phoneString = currentContact.getCustomLabel(0) + ": ";
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;
                    default:
                        // Any other type gets the default label with the number added straight
                        // after it, with none of the ': ' separator the cases above insert.
                        phoneString = mContext.getString(R.string.contact_type_default);
                        phoneString += currentContact.getPhoneNumbers().get(0);
                        break;

                }
                viewHolder.mPhoneText.setText(phoneString);
            } else {
                // Contacts flagged as having no numbers, or with no phone types, show the
                // platform's empty-number text, which also replaces the text a recycled row held.
                viewHolder.mPhoneText.setText(android.R.string.emptyPhoneNumber);
            }

            Bitmap src;
            Resources res = mContext.getResources();
            // getImageUri must not return null; an empty string means the contact has no picture.
            if (!currentContact.getImageUri().isEmpty()) {
                try {
                    src = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(currentContact.getImageUri()));
                } catch (IOException e) {
                    // A picture that cannot be read falls back to the same default avatar, so src
                    // is set on every path before it is rounded.
                    src = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
                }

            } else {
                src = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
            }
            //create a rounded bitmap and apply it
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, src);
            // Half the longer side as the radius rounds the image fully; a 96 by 96 bitmap gets
            // radius 48 and shows as a circle.
            dr.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);
            dr.setAntiAlias(true);
            viewHolder.mIcon.setImageDrawable(dr);
        }


        // Returns either the recycled view or the one just inflated, now bound to this position.
        return convertView;
    }
}
