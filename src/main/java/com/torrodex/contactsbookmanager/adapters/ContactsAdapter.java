/*
 * Feeds a RecyclerView with contact rows built from a full contact list and a searchable filtered
 * copy of it. It adds one trailing row that shows how many contacts are shown, or a single
 * placeholder row when none match. getFilter hands out a Filter whose background pass builds a new
 * list of contacts matching by name or first phone number; its publish step swaps that list in
 * with the query term and redraws. onBindViewHolder then reads filteredContacts and mFilterTerm to
 * render each row, highlighting where the term occurs. Clicks go through ContactViewHolder to the
 * listener given to setClickListener.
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

/**
 * ContactsAdapter class serves specifically for the RecyclerView to process the data discovered in the phone storage
 * and process the specific view above them.
 * It performs also some processing that is strongly based on search tasks
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * View type codes; contact rows use the base adapter's default type, 0, so these values must
     * stay different from 0 and from each other.
     */
    private static final int EMPTY_VIEW = 2;
    private static final int TOTAL_COUNT_VIEW = 3;

    /**
     * The caller's list, held by reference and only read here; filteredContacts starts as a copy
     * and is later replaced by each published filter result, so every position indexes
     * filteredContacts.
     */
    private ArrayList<Contact> allContacts;
    private ArrayList<Contact> filteredContacts;
    private Context mContext;
    /**
     * Last query published by the filter; it is null until the first filtering pass, which
     * indexOfSearchQuery treats as no highlight.
     */
    private String mFilterTerm;
    /**
     * Read by each ContactViewHolder constructor, so a holder built before this is set gets no
     * click handlers.
     */
    private ContactClickListener mClickListener;


    private final Typeface regularTypeface;
    private final Typeface lightTypeface;
    /**
     * One span instance reused for every highlighted name and phone number.
     */
    private final TextAppearanceSpan highlightTextSpan;


    /**
     * Until a filter result is published, the visible list is a full copy of the given items, so
     * every contact is shown.
     */
    public ContactsAdapter(Context context, ArrayList<Contact> items) {
        mContext = context;
        allContacts = items;
        filteredContacts = new ArrayList<>(allContacts);

        // Initialize to avoid creating each time
        regularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Light.ttf");

        // Built once from the searchTextHiglight style and applied wherever the query appears.
        highlightTextSpan = new TextAppearanceSpan(mContext, R.style.searchTextHiglight);
    }

    /**
     * Inflates one of three layouts keyed by the type from getItemViewType; any type other than
     * the two constants gets a contact row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == EMPTY_VIEW) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.contact_empty_layout, parent, false);
            holder = new EmptyViewHolder(view);
        } else if (viewType == TOTAL_COUNT_VIEW) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.total_contacts_layout, parent, false);
            holder = new TotalCountViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.contact_item_layout, parent, false);
            holder = new ContactViewHolder(view);
        }

        return holder;
    }

    /**
     * Search the current filter term in the given text
     *
     * @param displayName the content of the given contact
     * @return the index of the filter term in the text, or -1 if there is none
     */
    private int indexOfSearchQuery(String displayName) {
        // Both sides are lowercased with the default locale, so "ri" matches at index 2 of
        // "Maria"; the index is then used as an offset into the original-case text. A null or
        // empty term gives -1, meaning no highlight.
        return !TextUtils.isEmpty(mFilterTerm) ?
                displayName.toLowerCase(Locale.getDefault()).indexOf(mFilterTerm.
                        toLowerCase(Locale.getDefault())) : -1;
    }

    /**
     * With an empty list only position 0 exists and it is the placeholder; otherwise the position
     * one past the last contact is the count row. With 3 contacts, positions 0 to 2 fall through
     * to the default type and position 3 is TOTAL_COUNT_VIEW.
     */
    @Override
    public int getItemViewType(int position) {
        if (filteredContacts.size() == 0)
            return EMPTY_VIEW;
        else if (position == filteredContacts.size())
            return TOTAL_COUNT_VIEW;

        return super.getItemViewType(position);
    }

    /**
     * Dispatches on the holder class rather than the view type; this works because
     * onCreateViewHolder builds one holder class per type. Contact rows read filteredContacts at
     * the same position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactHolder = (ContactViewHolder) holder;
            Contact contact = filteredContacts.get(position);

            SpannableString highlightedName;
            int startIndex;

            // Set contact's text
            startIndex = indexOfSearchQuery(contact.getName());
            // The span covers the term's length from the match start; name "Maria" with term "ri"
            // gives index 2 and a span from 2 to 4.
            if (startIndex == -1) {
                contactHolder.mName.setText(contact.getName());
                contactHolder.mName.setTypeface(regularTypeface);
            } else {
                highlightedName = new SpannableString(contact.getName());
                highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + mFilterTerm.length(), 0);

                contactHolder.mName.setText(highlightedName);
                contactHolder.mName.setTypeface(regularTypeface);
            }

            // Set the favorite status
            if (contact.isStarred()) {
                contactHolder.mFavoriteImage.setVisibility(View.VISIBLE);
            } else {
                contactHolder.mFavoriteImage.setVisibility(View.INVISIBLE);
            }

            // Set the phone number
            if (contact.getHasPhoneNumbers() && contact.getAllPhoneTypes().size() > 0) {
                // Only the first phone number and its type are shown. Known types get their
                // localized label plus ": " as a prefix, and custom types use the contact's first
                // custom label. Any other type uses the contact_type_default string alone as the
                // prefix.
                String phoneType;
                String phoneString;

                switch (contact.getPhoneType(0)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneType = mContext.getString(R.string.contact_type_home) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneType = mContext.getString(R.string.contact_type_mobile) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneType = mContext.getString(R.string.contact_type_work) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneType = mContext.getString(R.string.contact_type_fax_work) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneType = mContext.getString(R.string.contact_type_fax_home) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        phoneType = mContext.getString(R.string.contact_type_pager) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        phoneType = mContext.getString(R.string.contact_type_other) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        phoneType = mContext.getString(R.string.contact_type_callback) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        phoneType = mContext.getString(R.string.contact_type_other_fax) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        phoneType = mContext.getString(R.string.contact_type_work_mobile) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        phoneType = mContext.getString(R.string.contact_type_work_pager) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        phoneType = contact.getCustomLabel(0) + ": ";
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                    default:
                        phoneType = mContext.getString(R.string.contact_type_default);
                        phoneString = phoneType + contact.getPhoneNumbers().get(0);
                        break;
                }

                // The match is searched in the bare number, not in the prefixed string, so the
                // span is shifted by the prefix length. With prefix "Mobile: " (8 characters),
                // number "555-1234" and term "12", the match is at 4 and the span runs from 12 to
                // 14.
                startIndex = indexOfSearchQuery(contact.getPhoneNumbers().get(0));

                if (startIndex == -1) {
                    contactHolder.mPhone.setText(phoneString);

                    contactHolder.mPhone.setTypeface(regularTypeface);
                } else {
                    highlightedName = new SpannableString(phoneString);
                    highlightedName.setSpan(highlightTextSpan, phoneType.length() + startIndex,
                            phoneType.length() + startIndex + mFilterTerm.length(), 0);

                    contactHolder.mPhone.setText(highlightedName);

                    contactHolder.mPhone.setTypeface(regularTypeface);
                }

            } else {
                // Without a typed number the row shows the platform's empty phone number string
                // and no highlight.
                contactHolder.mPhone.setText(android.R.string.emptyPhoneNumber);
            }

            // This runs after both branches, so the phone text ends with the light typeface
            // whatever was set above.
            contactHolder.mPhone.setTypeface(lightTypeface);

            // Set the image for contact
            Bitmap img;
            Resources res = mContext.getResources();

            // A non-empty image URI is read through the content resolver. An empty URI, or an
            // IOException while reading, falls back to the bundled empty_avatar drawable, so img
            // is assigned on every path before rounding.
            if (!contact.getImageUri().isEmpty()) {

                try {
                    img = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(contact.getImageUri()));
                } catch (IOException e) {
                    img = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
                }

            } else {
                img = BitmapFactory.decodeResource(res, R.drawable.empty_avatar);
            }

            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, img);
            // A corner radius of half the larger side turns a square bitmap into a circle; a 96 by
            // 96 image gets radius 48.
            dr.setCornerRadius(Math.max(img.getWidth(), img.getHeight()) / 2.0f);
            dr.setAntiAlias(true);

            contactHolder.mImage.setImageDrawable(dr);

        } else if (holder instanceof TotalCountViewHolder) {
            TotalCountViewHolder viewHolder = (TotalCountViewHolder) holder;
            // The total_contacts_text string is followed directly by the filtered size, so the
            // number shrinks as the search narrows.
            viewHolder.mTotalText.setText(mContext.getString(R.string.total_contacts_text) + filteredContacts.size());

        } else {
            // Only the placeholder reaches this branch; its message comes from the layout and only
            // the typeface is set.
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.emptyText.setTypeface(regularTypeface);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row follows the contacts for the count; with no contacts a single placeholder
        // row remains, so the count is never 0.
        return (filteredContacts.size() > 0) ? filteredContacts.size() + 1 : 1;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new ContactFilter, and all instances act on the same adapter fields.
        return new ContactFilter();
    }

    /**
     * Positions are in filteredContacts, so this matches what is on screen after filtering; the
     * count row's position is one past the end and is not a contact.
     */
    public Contact getItem(int position) {
        return filteredContacts.get(position);
    }

    /**
     * Callback for the click events in the RecyclerView
     */
    public interface ContactClickListener {
        /**
         * isLongClick tells a long press from a tap. The view passed is the one touched: the row
         * itself, or its call or email button.
         */
        void onClick(View view, int position, boolean isLongClick);
    }

    /**
     * Set the click listener for the current RecyclerView
     *
     * @param clickListener the click listener
     */
    public void setClickListener(ContactClickListener clickListener) {
        // Must be called before the RecyclerView creates its contact holders, because each holder
        // checks the listener only when it is constructed.
        mClickListener = clickListener;
    }

    /**
     * The contact filter, responsible for the search functionality
     */
    private class ContactFilter extends Filter {

        /**
         * This runs on the main thread. It swaps in the new list and its term, and redraws every
         * row, including the total count. The term is stored here, not on the filter thread, so a
         * bind never sees it change between the match index and the span end.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // save the current typed text
            mFilterTerm = constraint.toString();
            // The values are the ArrayList built by performFiltering, which is why the cast holds.
            filteredContacts = (ArrayList<Contact>) results.values;
            notifyDataSetChanged();
        }

        /**
         * The Filter framework runs this off the main thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Sized for the full list, since at most every contact can match.
            ArrayList<Contact> filteredResults = new ArrayList<>(allContacts.size());
            FilterResults results = new FilterResults();

            // An empty query copies every contact. Otherwise a contact matches if its name or its
            // first phone number, if it has one, contains the query, ignoring case. A new list is
            // built each time, so allContacts is never modified.
            if (constraint.toString().isEmpty() || constraint.length() == 0) {
                filteredResults.addAll(allContacts);
            } else {

                // Matching uses contains on lowercased text, so "ann" matches both "Anne" and
                // "Joanna". The name is checked first, and the number only when at least one
                // exists.
                for (Contact contact : allContacts) {

                    // filter based on contact's name or phone
                    if (contact.getName().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (contact.getPhoneNumbers().size() > 0 && contact.getPhoneNumbers().get(0).toLowerCase().contains(constraint.toString().toLowerCase()))) {
                        filteredResults.add(contact);
                    }
                }
            }

            // publishResults reads only values; count is filled to complete the FilterResults.
            results.values = filteredResults;
            results.count = filteredResults.size();

            return results;
        }
    }

    /**
     * View holders used for the recycler view logic
     */
    public class TotalCountViewHolder extends RecyclerView.ViewHolder {
        /**
         * Text view where onBindViewHolder writes the count.
         */
        TextView mTotalText;

        public TotalCountViewHolder(View itemView) {
            super(itemView);
            mTotalText = itemView.findViewById(R.id.total_contacts_count);
        }
    }


    /**
     * Placeholder row shown when no contact matches; its message text comes from the layout.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyText;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyText = itemView.findViewById(R.id.no_contacts_text);
        }
    }

    /**
     * One handler serves the whole row and its call and email buttons, passing the clicked view on
     * so the listener can tell them apart.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView mName;
        TextView mPhone;
        ImageView mImage;
        ImageView mCallImage;
        ImageView mEmailImage;
        ImageView mFavoriteImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name_text);
            mPhone = itemView.findViewById(R.id.phone_text);
            mImage = itemView.findViewById(R.id.contact_icon);
            mCallImage = itemView.findViewById(R.id.call_button);
            mEmailImage = itemView.findViewById(R.id.email_button);
            mFavoriteImage = itemView.findViewById(R.id.favorite_status_icon);

            // Handlers are attached only when a listener already exists, so rows built earlier
            // stay unclickable even after setClickListener.
            if (mClickListener != null) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

                mCallImage.setOnClickListener(this);
                mEmailImage.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current position, which indexes filteredContacts the same way
            // getItem does.
            mClickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            mClickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so it is not also handled as a tap.
            return true;
        }
    }
}
