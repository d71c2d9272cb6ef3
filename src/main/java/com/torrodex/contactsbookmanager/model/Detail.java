/*
 * Holds one item of contact detail: a Type from the enum, primary and secondary titles, an icon
 * id, a secondary icon id and an integer id. The constructors set only the titles and the icon id,
 * so the type stays null and the id stays 0 until their setters run.
 */
package com.torrodex.contactsbookmanager.model;

public class Detail {

    public static enum Type {
        PHONE, MESSAGE, EMAIL, ADDRESS, CHAT, WEBSITE, OTHER, CALL_RINGTONE, SMS_RINGTONE
    }

    private Type mType;
    private String mPrimaryTitle;
    private String mSecondaryTitle;
    private int mIconId;
    private int mId;
    /**
     * Starts at -1, whereas mIconId starts at 0 unless the three-argument constructor sets it.
     */
    private int mSecondaryIconId = -1;

    public Detail() {
    }

    /**
     * Leaves the secondary title null; the two-argument constructor below sets both titles.
     */
    public Detail(String primaryTitle) {
        this.mPrimaryTitle = primaryTitle;
    }

    public Detail(String primaryTitle, String secondaryTitle) {
        this.mPrimaryTitle = primaryTitle;
        this.mSecondaryTitle = secondaryTitle;
    }


    public Detail(String primaryTitle, String secondaryTitle, int iconId) {
        this.mPrimaryTitle = primaryTitle;
        this.mSecondaryTitle = secondaryTitle;
        this.mIconId = iconId;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    public String getPrimaryTitle() {
        return mPrimaryTitle;
    }

    public void setPrimaryTitle(String title) {
        mPrimaryTitle = title;
    }

    public String getSecondaryTitle() {
        return mSecondaryTitle;
    }

    public void setSecondaryTitle(String title) {
        mSecondaryTitle = title;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type newType) {
        mType = newType;
    }

    public int getSecondaryIconId() {
        return mSecondaryIconId;
    }

    public void setSecondaryIconId(int mSecondaryIconId) {
        this.mSecondaryIconId = mSecondaryIconId;
    }
}
