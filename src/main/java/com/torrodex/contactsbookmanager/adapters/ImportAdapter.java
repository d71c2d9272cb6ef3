/*
 * Lists importable files in a RecyclerView, each row with a name, a location and an icon. When the
 * list is empty it shows a single placeholder row reading No files found. getItemCount and
 * getItemViewType both branch on the empty list, so in that case onCreateViewHolder builds the
 * placeholder holder and onBindViewHolder fills it. Clicks and long clicks on rows and on file
 * names go to the listener from setClickListener, which must be set before holders are created.
 */
package com.torrodex.contactsbookmanager.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.ImportFile;

import java.util.ArrayList;

public class ImportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the placeholder row. File rows use RecyclerView's default type, 0.
     */
    public static final int EMPTY_VIEW = 1;

    private Context mContext;
    private ArrayList<ImportFile> allFiles;

    private final Typeface regularTypeface, lightTypeface;

    private ImportClickListener mClickListener;

    public ImportAdapter(Context context, ArrayList<ImportFile> items) {
        mContext = context;
        allFiles = items;

        regularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AppTypeface-Light.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;

        if (viewType == EMPTY_VIEW) {
            view = LayoutInflater.from(mContext).inflate(R.layout.contact_empty_layout, parent, false);
            holder = new EmptyViewHolder(view);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.contact_import_layout, parent, false);
            holder = new ImportViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImportViewHolder) {
            ImportFile currentFile = allFiles.get(position);

            ImportViewHolder viewHolder = (ImportViewHolder) holder;
            viewHolder.mFileName.setText(currentFile.getFileName());
            // Files with no directory show their full path in the location field instead.
            if (currentFile.getFileDirectory() == null) {
                viewHolder.mFilePath.setText(currentFile.getFilePath());
            } else {
                viewHolder.mFilePath.setText(currentFile.getFileDirectory());
            }
            viewHolder.mFileImage.setImageResource(currentFile.getFileIcon());
        } else {
            // Reached only for the placeholder, the single row of an empty list.
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.emptyText.setTypeface(regularTypeface);
            emptyViewHolder.emptyText.setText("No files found");
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row for the placeholder, while 5 files give 5 rows.
        return allFiles.size() == 0 ? 1 : allFiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on whether the list is empty, so when there are files every position is a
        // file row.
        return allFiles.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
    }

    /**
     * Holds one file row's views and forwards its clicks to mClickListener.
     */
    public class ImportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView mFileName, mFilePath;
        ImageView mFileImage;

        public ImportViewHolder(View itemView) {
            super(itemView);

            mFileImage = (ImageView) itemView.findViewById(R.id.current_file_icon);
            mFileName = (TextView) itemView.findViewById(R.id.current_file_name);
            mFilePath = (TextView) itemView.findViewById(R.id.current_file_path);

            // Wired only when a listener exists at creation, so clicks never reach a listener that
            // was never set.
            if (mClickListener != null) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

                // The name view gets its own listeners, so a tap on it reports the name view, not
                // the row, as the clicked view.
                mFileName.setOnClickListener(this);
                mFileName.setOnLongClickListener(this);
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

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyText;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyText = (TextView) itemView.findViewById(R.id.no_contacts_text);
        }
    }

    /**
     * Gets the clicked view, the row position and whether the press was long.
     */
    public interface ImportClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

    public void setClickListener(ImportClickListener clickListener) {
        mClickListener = clickListener;
    }
}
