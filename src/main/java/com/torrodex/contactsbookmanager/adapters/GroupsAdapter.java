/*
 * Lists contact groups, each row showing the group's title and its member count in parentheses,
 * and opens GroupContactsActivity for a tapped group. The list passed in is shown as is, and each
 * tap reads the group at the row's current position.
 */
package com.torrodex.contactsbookmanager.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.Group;
import com.torrodex.contactsbookmanager.ui.GroupContactsActivity;

import java.util.ArrayList;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupsViewHolder> {

    private Context mContext;
    private ArrayList<Group> mAllGroups;

    public GroupsAdapter(Context context, ArrayList<Group> items) {
        mContext = context;
        mAllGroups = items;
    }

    @Override
    public GroupsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.contact_groups_item, parent, false);
        GroupsViewHolder viewHolder = new GroupsViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GroupsViewHolder holder, int position) {
        Group currentGroup = mAllGroups.get(position);
        holder.mGroupTitle.setText(currentGroup.getTitle());
        // A group with three members shows '(3)'.
        holder.mGroupSize.setText("(" + currentGroup.getGroupMembers().size() + ")");
    }

    public Group getItem(int position) {
        return mAllGroups.get(position);
    }

    @Override
    public int getItemCount() {
        return mAllGroups.size();
    }

    public class GroupsViewHolder extends RecyclerView.ViewHolder {
        TextView mGroupSize, mGroupTitle;

        public GroupsViewHolder(View itemView) {
            super(itemView);
            mGroupSize = (TextView) itemView.findViewById(R.id.current_group_size);
            mGroupTitle = (TextView) itemView.findViewById(R.id.current_group_title);

            // Each tap passes the tapped group's id and title to GroupContactsActivity as the
            // group_id and group_title extras, started from mContext.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, GroupContactsActivity.class);
                    intent.putExtra("group_id", getItem(getPosition()).getId());
                    intent.putExtra("group_title", getItem(getPosition()).getTitle());
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
