/*
 * Extends Contact with a list of integer group IDs that starts empty. addGroupID appends to it,
 * keeping duplicates, and setGroupIDs swaps in the list passed.
 */
package com.torrodex.contactsbookmanager.model;

import java.util.ArrayList;

public class GroupContact extends Contact {
    private ArrayList<Integer> groupIDs = new ArrayList<>();

    public GroupContact() {
        super();
    }

    public ArrayList<Integer> getGroupIDs() {
        return groupIDs;
    }

    public void addGroupID(int id) {
        groupIDs.add(id);
    }


    public void setGroupIDs(ArrayList<Integer> groups) {
        groupIDs = groups;
    }
}
