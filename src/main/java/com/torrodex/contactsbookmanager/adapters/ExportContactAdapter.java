/*
 * Backs a ListView-style list of FullContact entries for export, followed by one row with the
 * contact count. Each contact row shows a round avatar, the name and the first phone number with
 * its type label. getCount and getItemViewType together place the count row at the position equal
 * to the list size, and getView picks the layout and holder from that type. Row views are reused
 * through tags that hold their child views. An empty list yields no rows at all, not even the
 * count.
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
import com.torrodex.contactsbookmanager.model.FullContact;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A simple list view adapter for the contacts to export, followed by a total count row.
 */
public class ExportContactAdapter extends BaseAdapter {

    // view type of the total count row
    private static final int TOTAL_COUNT_TYPE = 1;

    // fields
    private Context mContext;
    /**
     * The caller's list, kept by reference; rows follow its order.
     */
    private ArrayList<FullContact> mContactArrayList;

    public ExportContactAdapter(Context context, ArrayList<FullContact> items) {
        mContext = context;
        mContactArrayList = items;
    }

    @Override
    public int getCount() {
        // With 4 contacts there are 5 rows: positions 0 to 3 for contacts and 4 for the count. An
        // empty list yields 0 rows, so no count row is shown.
        return (mContactArrayList.size() == 0) ? 0 : mContactArrayList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Contact rows fall back to BaseAdapter's default type 0, so together with
        // TOTAL_COUNT_TYPE there are exactly the two types declared below.
        return (position == mContactArrayList.size()) ? TOTAL_COUNT_TYPE : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 and 1, so the list recycles a view
        // only into a row of the same type.
        return 2;
    }

    @Override
    public FullContact getItem(int position) {
        // Valid only for contact rows; the count row's position equals the list size and has no
        // item behind it.
        return mContactArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // handle the total count
        if (getItemViewType(position) == TOTAL_COUNT_TYPE) {
            // A convertView here can only be a count row view, since the list recycles by the type
            // from getItemViewType.
            TotalCountViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.total_contacts_layout, parent, false);

                viewHolder = new TotalCountViewHolder();
                viewHolder.mTotalCount = convertView.findViewById(R.id.total_contacts_count);
                convertView.setTag(viewHolder);

                // The label and the list size are written when the row is inflated; a reused count
                // view keeps the text it was given then.
                viewHolder.mTotalCount.setText(mContext.getString(R.string.total_contacts_text) + mContactArrayList.size());
            }

        } else {
            // A new view has its child views looked up once and stored as its tag; a reused view
            // gets them back from the tag, so only the bound values change per row.
            ChooserViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.contact_chooser_item_layout, parent, false);

                viewHolder = new ChooserViewHolder();
                viewHolder.mIcon = convertView.findViewById(R.id.contact_icon);
                viewHolder.mNameText = convertView.findViewById(R.id.name_text);
                viewHolder.mPhoneText = convertView.findViewById(R.id.phone_text);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ChooserViewHolder) convertView.getTag();
            }

            FullContact currentContact = getItem(position);
            viewHolder.mNameText.setText(currentContact.getName());

            // Handle the phone number string
            if (currentContact.getHasPhoneNumbers() && currentContact.getAllPhoneTypes().size() > 0) {
                // As in the contact list, only the first number is shown. Its prefix is the type
                // label plus ": ", the contact's first custom label for custom types, or the
                // contact_type_default string alone for other types.
                String phoneType;
                String phoneString;

                switch (currentContact.getPhoneType(0)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneType = mContext.getString(R.string.contact_type_home) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneType = mContext.getString(R.string.contact_type_mobile) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneType = mContext.getString(R.string.contact_type_work) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneType = mContext.getString(R.string.contact_type_fax_work) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneType = mContext.getString(R.string.contact_type_fax_home) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        phoneType = mContext.getString(R.string.contact_type_pager) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        phoneType = mContext.getString(R.string.contact_type_other) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        phoneType = mContext.getString(R.string.contact_type_callback) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        phoneType = mContext.getString(R.string.contact_type_other_fax) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        phoneType = mContext.getString(R.string.contact_type_work_mobile) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        phoneType = mContext.getString(R.string.contact_type_work_pager) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        phoneType = currentContact.getCustomLabel(0) + ": ";
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                    default:
                        phoneType = mContext.getString(R.string.contact_type_default);
                        phoneString = phoneType + currentContact.getPhoneNumbers().get(0);
                        break;
                }
                viewHolder.mPhoneText.setText(phoneString);

            } else {
                // A contact with no numbers, or none with a type, shows the platform's empty phone
                // number string.
                viewHolder.mPhoneText.setText(android.R.string.emptyPhoneNumber);
            }

            // Handle the icon
            Resources res = mContext.getResources();
            Bitmap img;

            // A non-empty image URI is read through the content resolver. An IOException while
            // reading, or an empty URI, falls back to the empty_avatar drawable, so img is
            // assigned on every path before rounding.
            if (!currentContact.getImageUri().isEmpty()) {

                try {
                    img = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
                            Uri.parse(currentContact.getImageUri()));
                } catch (IOException e) {
                    img = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
                }

            } else {
                // no image
                img = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
            }

            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, img);
            // Half the larger side as radius rounds a square image into a circle; a 128 by 128
            // bitmap gets radius 64.
            dr.setCornerRadius(Math.max(img.getWidth(), img.getHeight()) / 2.0f);
            dr.setAntiAlias(true);

            viewHolder.mIcon.setImageDrawable(dr);
        }

        return convertView;
    }

    /**
     * A simple view holder for the chooser item layout
     */
    private class ChooserViewHolder {
        /**
         * Child views of one contact row, found once at inflation and kept as the row's tag.
         */
        ImageView mIcon;
        TextView mNameText;
        TextView mPhoneText;
    }

    /**
     * Total count view holder for the chooser layout
     */
    private class TotalCountViewHolder {
        /**
         * Text view of the count row, kept as that row's tag.
         */
        TextView mTotalCount;
    }

}
