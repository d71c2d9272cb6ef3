/*
 * Shows a filterable list of contacts in a RecyclerView, with one footer row after them that holds
 * the count of shown contacts. Each contact row shows the name, the first phone number and a round
 * photo. The list passed in is kept as the source, and a filter from getFilter builds a narrowed
 * copy in performFiltering. publishResults then swaps in that copy together with the search term.
 * Binding reads the term to highlight the matched part of the name or number. Clicks on rows and
 * on their call and email buttons go to the listener from setClickListener, which must be set
 * before rows are created.
 */
package com.torrodex.contactsbookmanager.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FavoriteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {

    /**
     * View type of the footer row, which sits at the index equal to the filtered list's size, one
     * past the last contact.
     */
    private static final int TOTAL_COUNT_VIEW = 2;
    private Context mContext;

    /**
     * Null until the first filter result is published, and indexOfSearchQuery treats null or empty
     * as no match.
     */
    private String mFilterTerm; // Term used to perform filtering
    /**
     * allContacts is the caller's list and the source of every filter run. filteredContacts is
     * what the rows show: first a copy of all contacts, then each published filter result in turn.
     */
    private ArrayList<Contact> allContacts, filteredContacts;

    private final Typeface regularTypeface, lightTypeface;
    /**
     * Built from the searchTextHiglight style and set on the matched part of a highlighted name or
     * number.
     */
    private final TextAppearanceSpan highlightTextSpan;

    /**
     * Read when each ContactViewHolder is built, so holders created before it is set get no click
     * handling.
     */
    private ContactClickListener mClickListener;

    public FavoriteContactsAdapter(Context context, ArrayList<Contact> items) {
        mContext = context;
        allContacts = items;
        filteredContacts = new ArrayList<>(allContacts);

        regularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Light.ttf");
        highlightTextSpan = new TextAppearanceSpan(mContext, R.style.searchTextHiglight);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 shown contacts, positions 0 to 2 are contacts and position 3 is the footer.
        return position == filteredContacts.size() ? TOTAL_COUNT_VIEW : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;

        if (viewType == TOTAL_COUNT_VIEW) {
            view = LayoutInflater.from(mContext).inflate(R.layout.total_contacts_layout, parent, false);
            holder = new TotalCountViewHolder(view);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.contact_item_layout, parent, false);
            holder = new ContactViewHolder(view);
        }

        return holder;
    }

    /**
     * Search a word to another given string
     * @param displayName - String that shall be searched
     * @return index of search term if it's found or -1 if text is empty or not found
     */
    private int indexOfSearchQuery(String displayName) {
        // Both strings are lowered with the default locale, so the index points into the lowered
        // name. For the name 'Ann Lee' and the term 'lee' it gives 4.
        return !TextUtils.isEmpty(mFilterTerm) ?
                displayName.toLowerCase(Locale.getDefault()).indexOf(mFilterTerm.toLowerCase(Locale.getDefault())) :
                -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FavoriteContactsAdapter.ContactViewHolder) {
            ContactViewHolder contactHolder = (ContactViewHolder) holder;
            Contact contact = filteredContacts.get(position);

            // -1 means there is no term or no match, so the name is shown without a span.
            int startIndex = indexOfSearchQuery(contact.getName());
            if (startIndex == -1) {
                contactHolder.mName.setText(contact.getName());
                contactHolder.mName.setTypeface(regularTypeface);
            } else {
                SpannableString highlightedName = new SpannableString(contact.getName());

                // sets the span to start at the starting point of
                // match and end at "length" characters beyond the starting point
                highlightedName.setSpan(highlightTextSpan, startIndex,
                        startIndex + mFilterTerm.length(), 0);

                contactHolder.mName.setText(highlightedName);
                contactHolder.mName.setTypeface(regularTypeface);
            }

            String phoneNumber;
            // The label comes from the type of the first number, and the text is the label, ': '
            // and then that number. A mobile first number, for example, gives the
            // contact_type_mobile string, ': ' and the number.
            if (contact.getHasPhoneNumbers() && contact.getAllPhoneTypes().size() > 0) {
                switch (contact.getPhoneType(0)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneNumber = mContext.getString(R.string.contact_type_home) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneNumber = mContext.getString(R.string.contact_type_mobile) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneNumber = mContext.getString(R.string.contact_type_work) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneNumber = mContext.getString(R.string.contact_type_fax_work) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneNumber = mContext.getString(R.string.contact_type_fax_home) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        phoneNumber = mContext.getString(R.string.contact_type_pager) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        phoneNumber = mContext.getString(R.string.contact_type_other) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        phoneNumber = mContext.getString(R.string.contact_type_callback) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        phoneNumber = mContext.getString(R.string.contact_type_other_fax) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        phoneNumber = mContext.getString(R.string.contact_type_work_mobile) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        phoneNumber = mContext.getString(R.string.contact_type_work_pager) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;

                    // Custom types use the contact's own label for the first number instead of a
                    // string resource.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        phoneNumber = contact.getCustomLabel(0) + ": ";
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;

                    // Types not listed get the contact_type_default string, with no ': ' added
                    // before the number.
                    default:
                        phoneNumber = mContext.getString(R.string.contact_type_default);
                        phoneNumber += contact.getPhoneNumbers().get(0);
                        break;
                }

                // The term is looked for in the bare number, not in the labelled text built above.
                int startIndex2 = indexOfSearchQuery(contact.getPhoneNumbers().get(0));
                if (startIndex2 == -1) {
                    // If query is not in number, display the number
                    contactHolder.mPhone.setText(phoneNumber);
                    contactHolder.mPhone.setTypeface(regularTypeface);
                } else {
                    SpannableString phoneHighlight = new SpannableString(phoneNumber);

                    // The number sits at the end of phoneNumber, so its offset there is
                    // phoneNumber's length minus the number's length. With 'Home: 5551234' (13
                    // chars) and '5551234' (7) the offset is 6, so a match at 2 of length 3 spans
                    // 8 to 11.
                    phoneHighlight.setSpan(highlightTextSpan, startIndex2 + phoneNumber.length() - contact.getPhoneNumbers().get(0).length(),
                            startIndex2 + phoneNumber.length()
                                    + mFilterTerm.length() - contact.getPhoneNumbers().get(0).length(), 0);

                    contactHolder.mPhone.setText(phoneHighlight);
                    contactHolder.mPhone.setTypeface(regularTypeface);
                }
            } else {
                // Contacts without numbers show the platform's empty phone number string.
                contactHolder.mPhone.setText(android.R.string.emptyPhoneNumber);
            }

            contactHolder.mPhone.setTypeface(lightTypeface);

            // Sets the contact icon (if it has one)
            Resources res = mContext.getResources();
            Bitmap src;
            // A contact with no image URI, or one whose photo load throws IOException, gets the
            // empty_avatar drawable.
            if (!contact.getImageUri().isEmpty()) {
                try {
                    src = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(contact.getImageUri()));
                } catch (IOException e) {
                    src = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
                }
            } else {
                src = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
            }
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, src);
            // A radius of half the larger side rounds a square bitmap into a circle, so a 200 by
            // 200 image gets a radius of 100.
            dr.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);
            dr.setAntiAlias(true);
            contactHolder.mImage.setImageDrawable(dr);
        } else if (holder instanceof TotalCountViewHolder) {
            TotalCountViewHolder  viewHolder = (TotalCountViewHolder) holder;
            // Shows the size of the filtered list, not of all contacts.
            viewHolder.mTotalText.setText(mContext.getString(R.string.total_contacts_text) + filteredContacts.size());
        }
    }

    @Override
    public int getItemCount() {
        // An empty filtered list shows no rows, not even the footer. Otherwise one extra row holds
        // the footer, so 3 contacts give 4 rows.
        return filteredContacts.size() == 0 ? 0 : filteredContacts.size() + 1;
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call. Every one reads allContacts and, when it publishes,
        // replaces the adapter's filtered list and term.
        return new ContactFilter();
    }

    /**
     * Positions count only contact rows, so the footer's position, which equals the list size, is
     * out of range here.
     */
    public Contact getItem(int position) {
        return filteredContacts.get(position);
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread.
     */
    private class ContactFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // The result list and its term replace the shown ones here on the main thread, so a
            // bind never sees the term change between the match index and the span end.
            // notifyDataSetChanged then rebinds every row, including the footer count.
            mFilterTerm = constraint.toString();
            filteredContacts = (ArrayList<Contact>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // We implement here the filter logic
            ArrayList<Contact> filteredResults = new ArrayList<>(allContacts.size());

            // Empty constraint, return all the contacts
            if (constraint.length() == 0 || constraint.toString().isEmpty()) {
                filteredResults.addAll(allContacts);
            } else {
                // iterate for match, comparing ignoring case
                for (Contact contact : allContacts) {
                    // A contact matches if either its name or its first number, if it has one,
                    // contains the term.
                    if (contact.getName().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (contact.getPhoneNumbers().size() > 0 && contact.getPhoneNumbers().get(0).toLowerCase().contains(constraint.toString().toLowerCase()))) {
                        filteredResults.add(contact);
                    }
                }
            }

            // Finally set the filtered values and size/count
            Filter.FilterResults results = new Filter.FilterResults();
            results.values = filteredResults;
            results.count = filteredResults.size();
            return results;
        }
    }

    /**
     * Receives the clicked view, the row's position and whether it was a long press. The view
     * shows whether the row, the call button or the email button was hit.
     */
    public interface ContactClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

    public void setClickListener(ContactClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Holds one contact row's views and forwards its clicks to mClickListener.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView mName, mPhone;
        ImageView mImage, mCallImage, mEmailImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name_text);
            mPhone = (TextView) itemView.findViewById(R.id.phone_text);
            mImage = (ImageView) itemView.findViewById(R.id.contact_icon);
            mCallImage = (ImageView) itemView.findViewById(R.id.call_button);
            mEmailImage = (ImageView) itemView.findViewById(R.id.email_button);

            // Listeners are attached only when a click listener exists as the holder is built, so
            // onClick and onLongClick run only for rows wired this way.
            if (mClickListener != null) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

                // The call and email buttons take plain clicks only, and a long press on them is
                // not forwarded.
                mCallImage.setOnClickListener(this);
                mEmailImage.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            mClickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            mClickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }
    }

    /**
     * Holds the footer row that shows how many contacts are listed.
     */
    public class TotalCountViewHolder extends RecyclerView.ViewHolder {
        TextView mTotalText;

        public TotalCountViewHolder(View itemView) {
            super(itemView);
            mTotalText = (TextView) itemView.findViewById(R.id.total_contacts_count);
        }
    }
}
