package com.torrodex.contactsbookmanager.adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.Detail;
import com.torrodex.contactsbookmanager.model.HeaderDetail;
import com.torrodex.contactsbookmanager.model.Position;

import java.util.ArrayList;

/**
 * Adapter for displaying information about single contact
 *
 */
public class CardDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every adapter instance shares this flag. It is kept in element 0 of a one-slot
     * array.
     */
    static final boolean[] isSMSPlaying = {true};
    /**
     * Shared call-ringtone state across all instances. True means the next tap on the secondary
     * icon starts the sample and switches the icon to stop.
     */
    static final boolean[] isCallPlaying = {true};
    //================= ADAPTER DECLARATION ==================
    private final Typeface regularTypeface;
    private final Typeface lightTypeface;
    /**
     * The header, detail and position lists are held by reference. Changes made through the
     * caller's lists show up here on the next bind.
     */
    private final ArrayList<HeaderDetail> allHeaders;
    private Context mContext;
    private ArrayList<Detail> allDetails;
    /**
     * Indexed by adapter position. Each entry says whether the row is a header or a detail and
     * where to find it in the matching list.
     */
    private ArrayList<Position> allPositions;
    /**
     * Must be set before a PHONE row is tapped on Marshmallow and later without the call
     * permission, because the click handler calls it unconditionally.
     */
    private RequestPermissionInterface mRequestPermissionInterface;
    private RingtoneClickListener mRingtoneClickListener;

    //================= VIEW HOLDERS  ==================
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * View type values returned by getItemViewType. Any other value falls through to the detail
     * layout in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_ITEM_HEADER = 2;

    /**
     * View holder for details item
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        //==================== VIEW HOLDER GROUP DECLARATION ===================
        private View wholeView;
        private ImageView mIcon;
        private TextView mPrimaryText;
        private TextView mSecondaryText;
        private View divider;
        private ImageView mIconSecondary;


        /**
         * Initialize view holder for details item
         *
         * @param view - item view
         */
        ItemViewHolder(View view) {
            super(view);
            wholeView = view;
            mIcon = (ImageView) view.findViewById(R.id.detail_icon);
            mPrimaryText = (TextView) view.findViewById(R.id.detail_primary);
            mSecondaryText = (TextView) view.findViewById(R.id.detail_secondary);
            divider = view.findViewById(R.id.detail_divider);
            mIconSecondary = (ImageView) view.findViewById(R.id.detail_icon_secondary);
        }
    }

    /**
     * View holder for details header
     */
    private static class ItemHeaderViewHolder extends RecyclerView.ViewHolder {
        //==================== VIEW HOLDER GROUP DECLARATION ===================
        private TextView text;


        /**
         * Initialize view holder for details header
         *
         * @param view - item view
         */
        ItemHeaderViewHolder(View view) {
            super(view);


            text = (TextView) view.findViewById(R.id.header_text);

        }
    }


    //================= ADAPTER METHODS ==================

    /**
     * Initialize adapter
     *
     * @param context    - context of the calling activity/fragment
     * @param details    - ArrayList with all contact details (not with headers)
     * @param headers    - ArrayList with all headers
     * @param allTypes   - Arraylist with all different types of details
     */
    public CardDetailsAdapter(Context context, ArrayList<Detail> details, ArrayList<HeaderDetail> headers, ArrayList<Position> allTypes) {
        mContext = context;
        allDetails = details;
        allHeaders = headers;
        allPositions = allTypes;
        // Both typefaces are loaded once per adapter here, rather than on every bind.
        regularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Light.ttf");
    }


    /**
     * Method for changing the state of isCallPlaying variable
     *
     * @param isCallPlaying - true is there is playing sample ringtone, false otherwise
     */
    public static void setIsCallPlaying(boolean isCallPlaying) {
        // Static setter, so it changes the flag seen by every adapter instance. The host can use
        // it to resync the play/stop state after playback ends on its side.
        CardDetailsAdapter.isCallPlaying[0] = isCallPlaying;
    }

    @Override
    public int getItemCount() {
        // Row count is details plus headers, e.g. 5 details and 2 headers give 7 rows.
        // allPositions must hold at least that many entries, because binding and view typing index
        // it by row position.
        return allDetails.size() + allHeaders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //check what type of view is calling for creation
        RecyclerView.ViewHolder holder;

        // Only the header type gets the header layout. Detail rows and the fallback type 0 both
        // get the detail layout.
        if (viewType == VIEW_TYPE_ITEM_HEADER) {
            //if it's view type header create header view
            View view = LayoutInflater.from(mContext).inflate(R.layout.contact_header_layout, parent, false);
            holder = new ItemHeaderViewHolder(view);
        } else {
            //if it's view type item create item view
            View view = LayoutInflater.from(mContext).inflate(R.layout.contact_detail_layout, parent, false);
            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class rather than the view type, so it stays consistent with
        // onCreateViewHolder.
        if (holder instanceof ItemHeaderViewHolder) {
            //get current object position (header or detail) - based on the position in the whole array
            Position currentPosition = allPositions.get(position);
            //based on the type and position create detail object
            HeaderDetail currentHeader = allHeaders.get(currentPosition.getPositionInDetailArray());

            //set values to selected view (UI)
            ItemHeaderViewHolder itemHeaderViewHolder = (ItemHeaderViewHolder) holder;
            itemHeaderViewHolder.text.setText(currentHeader.getTitle());
            itemHeaderViewHolder.text.setTypeface(regularTypeface);
        } else if (holder instanceof ItemViewHolder) {
            //get current object position (header or detail) - based on the position in the whole array
            Position currentPosition = allPositions.get(position);
            // For detail rows the stored index points into allDetails.
            final Detail currentDetail = allDetails.get(currentPosition.getPositionInDetailArray());

            //set values to selected view (UI)
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.mPrimaryText.setText(currentDetail.getPrimaryTitle());
            viewHolder.mPrimaryText.setTypeface(regularTypeface);
            // getSecondaryTitle() must not return null. When it is empty, the secondary TextView
            // is cleared, so a recycled row shows no text of the detail it held before.
            if(!currentDetail.getSecondaryTitle().isEmpty()) {
                viewHolder.mSecondaryText.setText(currentDetail.getSecondaryTitle());
                viewHolder.mSecondaryText.setTypeface(lightTypeface);
            } else {
                viewHolder.mSecondaryText.setText("");
            }
            viewHolder.mIcon.setImageResource(currentDetail.getIconId());

            //manage the visibility of the secondary icon and divider (when they are not needed)
            if (currentDetail.getSecondaryIconId() == -1) {
                viewHolder.mIconSecondary.setVisibility(View.GONE);
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                // Set back to VISIBLE explicitly because a recycled holder may still have them set
                // to GONE.
                viewHolder.mIconSecondary.setVisibility(View.VISIBLE);
                viewHolder.mIconSecondary.setImageResource(currentDetail.getSecondaryIconId());
                viewHolder.divider.setVisibility(View.VISIBLE);
            }

            // Each detail type wires its own row click. The secondary icon is only wired for PHONE
            // and CALL_RINGTONE.
            switch (currentDetail.getType()) {
                case ADDRESS:
                    //set click listener action to open selected map program with address in it
                    viewHolder.wholeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //create and setup map intent
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                            String map = "http://maps.google.co.in/maps?q=" + Uri.encode(currentDetail.getPrimaryTitle());
                            mapIntent.setData(Uri.parse(map));
                            startOrSayNoApp(mapIntent);
                        }
                    });
                    break;
                case EMAIL:
                    //set click listener action to open selected email program to send message
                    viewHolder.wholeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //create and setup email intent
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that
                            // handle that scheme.
                            emailIntent.setData(Uri.parse("mailto:" + currentDetail.getPrimaryTitle()));
                            startOrSayNoApp(emailIntent);
                        }
                    });
                    break;
                case PHONE:
                    //set click listener action to open selected phone program and dial the number
                    viewHolder.wholeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //create and setup phone intent
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + currentDetail.getPrimaryTitle()));
                            // From Marshmallow on, CALL_PHONE is a runtime permission. Without it
                            // the call is not placed here; the host is asked to request it, and
                            // the user has to tap again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                //check if the app has permission to call starting from Marshmallow
                                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    startOrSayNoApp(callIntent);
                                }else {
                                    //request permission to call
                                    mRequestPermissionInterface.adapterRequestsPermission();
                                }
                            }
                            else{
                                //number of API is below Marshmallow, so start callIntent without checking for permissions
                                startOrSayNoApp(callIntent);
                            }
                        }
                    });
                    //setup secondary button if it's present (without it we don't have option to send message)
                    if (currentDetail.getSecondaryIconId() != -1) {
                        viewHolder.mIconSecondary.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //crete and setup message intent
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                // Uses the same number as the call intent, with the sms: scheme.
                                sendIntent.setData(Uri.parse("sms:" + currentDetail.getPrimaryTitle()));
                                startOrSayNoApp(sendIntent);
                            }
                        });
                    }
                    break;
                case WEBSITE:
                    //set click listener action to open selected browser to display selected web page
                    viewHolder.wholeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //create and setup browser intent
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            //validate the string
                            String site = currentDetail.getPrimaryTitle();
                            if (!site.startsWith("http://") && !site.startsWith("https://"))
                                site = "http://" + site;

                            browserIntent.setData(Uri.parse(site));
                            // With no app for it, the website action reports the text as not
                            // being a website instead of crashing.
                            try {
                                mContext.startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                //handle an exceptions if the link is not opened
                                Toast.makeText(mContext, site + " is not a website", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                case CALL_RINGTONE:
                    //set click listener for also choose the call ringtone
                    viewHolder.wholeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without a listener the click does nothing.
                            if (mRingtoneClickListener != null) {
                                //inteface method to show the ringtone choosed
                                mRingtoneClickListener.onCallRingtoneChoose();

                                //handle play/stop ringtone and make UI better
                                viewHolder.mIconSecondary.setImageResource(R.drawable.ic_play);
                                // After a new choice the icon shows play and the flag is reset, so
                                // the next secondary tap starts the sample.
                                isCallPlaying[0] = true;
                            }
                        }
                    });
                    //setup click listener on secondary button (if it's present) to be able to play the ringtone
                    if(currentDetail.getSecondaryIconId() != -1) {
                        viewHolder.mIconSecondary.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mRingtoneClickListener != null) {
                                    //interface method to play the sample of the call ringtone
                                    mRingtoneClickListener.onCallRingtoneClick();

                                    //handle show play/stop button
                                    if (isCallPlaying[0])
                                        viewHolder.mIconSecondary.setImageResource(R.drawable.ic_stop);
                                    else
                                        viewHolder.mIconSecondary.setImageResource(R.drawable.ic_play);

                                    isCallPlaying[0] = !isCallPlaying[0];
                                }
                            }
                        });
                    }
                    break;
                default:
                    // A row with no action of its own drops the one a recycled view held.
                    viewHolder.wholeView.setOnClickListener(null);
                    break;
            }

        }
    }

    /**
     * Starts the row's intent, or says so in a toast when no app on the phone handles it.
     */
    private void startOrSayNoApp(Intent intent) {
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.detail_no_app_text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemViewType(int position) {
        Position currentPosition = allPositions.get(position);
        switch (currentPosition.getType()) {
            case HEADER:
                return VIEW_TYPE_ITEM_HEADER;
            case DETAIL:
                return VIEW_TYPE_ITEM;
            default:
                // Any other Position type maps to 0, which onCreateViewHolder renders with the
                // detail layout.
                return 0;
        }

    }

    /**
     * Get the ringtone click listener
     *
     * @return - the current RingtoneClickListener object
     */
    public RingtoneClickListener getRingtoneClickListener() {
        return mRingtoneClickListener;
    }

    /**
     * Set a ringtone click listener to be able to modify it's behaviour
     *
     * @param ringtoneClickListener - RingtoneClickListener object
     */
    public void setRingtoneClickListener(RingtoneClickListener ringtoneClickListener) {
        this.mRingtoneClickListener = ringtoneClickListener;
    }

    /**
     * Set the interface used by the adapter to request the call permission
     *
     * @param requestPermissionInterface - the interface object
     */
    public void setRequestPermissionInterface(RequestPermissionInterface requestPermissionInterface) {
        this.mRequestPermissionInterface = requestPermissionInterface;
    }

    //================= RINGTONE CLICK LISTENER  ==================

    /**
     * Interface implemented in the calling class for handling mRingtoneClickListener
     */
    public interface RingtoneClickListener {

        /**
         * Indicate user choose new ringtone
         */
        void onCallRingtoneChoose();

        /**
         * Play sample of call ringtone
         */
        void onCallRingtoneClick();
    }

    //================= PERMISSION REQUESTER  ==================

    /**
     * Interface implemented in the calling class for acquiring the call permission
     */
    public interface RequestPermissionInterface {

        /**
         * Called instead of starting a call when CALL_PHONE is not granted on Marshmallow or
         * later.
         */
        void adapterRequestsPermission();

    }
}
