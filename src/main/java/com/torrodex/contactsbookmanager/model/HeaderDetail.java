/*
 * Holds a single title string, which stays null unless passed to the constructor or to setTitle.
 */
package com.torrodex.contactsbookmanager.model;

public class HeaderDetail {
    private String mTitle;

    public HeaderDetail() {
    }

    public HeaderDetail(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
