/*
 * Holds one contact's ID, name, lookup key, photo URI, starred and has-phone flags, and lists of
 * phone types, numbers and custom labels. It can travel between Android components as a Parcel and
 * sorts by name. writeToParcel and the private Parcel constructor must handle fields in the same
 * order, and CREATOR is what the platform calls to rebuild an instance. Getters return the stored
 * lists themselves, so a caller who changes one changes the contact.
 */
package com.torrodex.contactsbookmanager.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Contact implements Parcelable, Comparable<Contact>  {
    private long mId;
    private String mName;
    private ArrayList<Integer> mPhoneType = new ArrayList<>();
    private ArrayList<String> mPhoneNumbers = new ArrayList<>();
    private ArrayList<String> mCustomPhoneLabels = new ArrayList<>();
    private String mImageUri;
    private boolean hasPhoneNumbers;
    private boolean mStarred;
    private String mLookupKey;

    public Contact(){
    }

    private Contact(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        // readList fills an existing list, so a new one is made first; the Integer class loader
        // resolves the boxed values.
        mPhoneType = new ArrayList<Integer>();
        in.readList(mPhoneType, Integer.class.getClassLoader());
        mPhoneNumbers = new ArrayList<String>();
        in.readStringList(mPhoneNumbers);
        mImageUri = in.readString();
        // Zero reads as false and any other byte as true, matching the 1 or 0 written in
        // writeToParcel.
        hasPhoneNumbers = in.readByte() != 0;
        mStarred = in.readByte() != 0;
        mLookupKey = in.readString();
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public long getId() {
        return mId;
    }

    public void setId(long nId) {
        mId = nId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String nName){
        mName = nName;
    }

    /**
     * Unboxes the stored Integer; an index outside the list throws IndexOutOfBoundsException.
     */
    public int getPhoneType(int index) {
        return mPhoneType.get(index);
    }

    public ArrayList<Integer> getAllPhoneTypes() {
        return mPhoneType;
    }

    public void setPhoneType(ArrayList<Integer> phoneType) {
        this.mPhoneType = phoneType;
    }

    public ArrayList<String> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumber) {
        this.mPhoneNumbers = phoneNumber;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public void setImageUri(String mImageUri) {
        this.mImageUri = mImageUri;
    }

    public boolean getHasPhoneNumbers() {
        return hasPhoneNumbers;
    }

    public void setHasPhoneNumbers(boolean hasPhoneNumbers) {
        this.hasPhoneNumbers = hasPhoneNumbers;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean mStarred) {
        this.mStarred = mStarred;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public void setLookupKey(String mLookupKey) {
        this.mLookupKey = mLookupKey;
    }

    public ArrayList<String> getCustomPhoneLabels() {
        return mCustomPhoneLabels;
    }

    public String getCustomLabel(int index) {
        return mCustomPhoneLabels.get(index);
    }

    public void setCustomPhoneLabels(ArrayList<String> mCustomLabel) {
        this.mCustomPhoneLabels = mCustomLabel;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the private constructor's read order exactly: long, string, int
        // list, string list, string, two bytes, string. Swapping any two would misread every field
        // after them.
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeList(mPhoneType);
        dest.writeStringList(mPhoneNumbers);
        dest.writeString(mImageUri);
        dest.writeByte((byte) (hasPhoneNumbers ? 1 : 0));
        dest.writeByte((byte) (mStarred ? 1 : 0));
        dest.writeString(mLookupKey);
    }

    @Override
    public int compareTo(Contact contact) {
        return this.mName.compareTo(contact.mName);
    }
}
