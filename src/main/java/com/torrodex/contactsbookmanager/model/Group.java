package com.torrodex.contactsbookmanager.model;

import java.util.ArrayList;

/**
 * A contacts group with its ID, title and members. A new group starts with an empty member list.
 */
public class Group {
    private int mId;
    private String mTitle;
    private ArrayList<GroupContact> mGroupMembers = new ArrayList<>();

    public Group() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public ArrayList<GroupContact> getGroupMembers() {
        return mGroupMembers;
    }

    public void setGroupMembers(ArrayList<GroupContact> mGroupMembers) {
        this.mGroupMembers = mGroupMembers;
    }
}
