/*
 * Extends Contact with emails, addresses, chats and websites, each kept as a value list beside a
 * type list and a custom-type list, plus notes, organization, job title and a decoded Bitmap.
 * Every list starts empty rather than null. Setters store the list passed in and getters return
 * the stored list, so the object shares its lists with callers. writeToParcel and CREATOR are
 * inherited, so parcelling writes only Contact's fields and reading back gives a plain Contact.
 */
package com.torrodex.contactsbookmanager.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FullContact extends Contact {
    /**
     * Nothing here keeps a value list and its type list the same length, so code that pairs them
     * by index must add to both.
     */
    private ArrayList<String> mEmails    = new ArrayList<>();
    private ArrayList<String> mEmailTypes = new ArrayList<>();

    private ArrayList<String> mAddresses = new ArrayList<>();
    private ArrayList<String> mAddressTypes = new ArrayList<>();

    private ArrayList<String> mChats    = new ArrayList<>();
    private ArrayList<String> mChatTypes = new ArrayList<String>();

    private ArrayList<String> mWebsites = new ArrayList<>();
    private ArrayList<String> mWebsiteTypes = new ArrayList<>();

    /**
     * This phone custom-type list is separate from Contact's mCustomPhoneLabels, and each is
     * reached only through its own getter and setter.
     */
    private ArrayList<String> mCustomPhoneTypes = new ArrayList<>();
    private ArrayList<String> mCustomEmailTypes = new ArrayList<>();
    private ArrayList<String> mCustomChatTypes = new ArrayList<String>();
    private ArrayList<String> mCustomAddressTypes = new ArrayList<>();
    private ArrayList<String> mCustomWebsiteTypes = new ArrayList<String>();

    /**
     * Notes, organization and job title are single strings and stay null until set.
     */
    private String mNotes;
    private String mOrganization;
    private String mJobTitle;
    /**
     * Held apart from the image URI string in Contact, so setting one does not change the other.
     */
    private Bitmap mImageAsBitmap;

    public Bitmap getImageAsBitmap() {
        return mImageAsBitmap;
    }

    public void setImageAsBitmap(Bitmap nImageAsBitmap) {
        mImageAsBitmap = nImageAsBitmap;
    }

    public ArrayList<String> getWebsites() {
        return mWebsites;
    }

    public void setWebsites(ArrayList<String> nWebsites) {
        mWebsites = nWebsites;
    }

    public ArrayList<String> getWebsiteTypes() {
        return mWebsiteTypes;
    }

    public void setWebsiteTypes(ArrayList<String> nTypes) {
        mWebsiteTypes = nTypes;
    }

    public ArrayList<String> getCustomWebsiteTypes() {
        return mCustomWebsiteTypes;
    }

    public void setCustomWebsiteTypes(ArrayList<String> mCustomWebsiteTypes) {
        this.mCustomWebsiteTypes = mCustomWebsiteTypes;
    }

    public ArrayList<String> getCustomPhoneTypes() {
        return mCustomPhoneTypes;
    }

    public void setCustomPhoneTypes(ArrayList<String> mCustomPhoneTypes) {
        this.mCustomPhoneTypes = mCustomPhoneTypes;
    }

    public ArrayList<String> getCustomEmailTypes() {
        return mCustomEmailTypes;
    }

    public void setCustomEmailTypes(ArrayList<String> mCustomEmailTypes) {
        this.mCustomEmailTypes = mCustomEmailTypes;
    }

    public ArrayList<String> getCustomChatTypes() {
        return mCustomChatTypes;
    }

    public void setCustomChatTypes(ArrayList<String> mCustomChatTypes) {
        this.mCustomChatTypes = mCustomChatTypes;
    }

    public ArrayList<String> getCustomAddressTypes() {
        return mCustomAddressTypes;
    }

    public void setCustomAddressTypes(ArrayList<String> mCustomAddressTypes) {
        this.mCustomAddressTypes = mCustomAddressTypes;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String mOrganization) {
        this.mOrganization = mOrganization;
    }

    public String getJobTitle() {
        return mJobTitle;
    }

    public void setJobTitle(String mJobTitle) {
        this.mJobTitle = mJobTitle;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException, and the same holds for
     * getAddress and getChat.
     */
    public String getEmail(int index) {
        return mEmails.get(index);
    }

    public ArrayList<String> getAllEmails(){
        return mEmails;
    }

    /**
     * Passing null stores null, after which getEmail throws NullPointerException and getAllEmails
     * returns null; the other list setters behave the same way.
     */
    public void setEmails(ArrayList<String> mEmails) {
        this.mEmails = mEmails;
    }

    public String getAddress(int index) {
        return mAddresses.get(index);
    }

    public ArrayList<String> getAllAddresses(){
        return mAddresses;
    }

    public void setAddresses(ArrayList<String> mAddresses) {
        this.mAddresses = mAddresses;
    }

    public String getChat(int index) {
        return mChats.get(index);
    }

    public ArrayList<String> getAllChats(){
        return mChats;
    }

    public void setChats(ArrayList<String> mChats) {
        this.mChats = mChats;
    }

    public ArrayList<String> getChatTypes() {
        return mChatTypes;
    }

    public void setChatTypes(ArrayList<String> nTypes) {
        mChatTypes = nTypes;
    }

    public ArrayList<String> getEmailTypes() {
        return mEmailTypes;
    }

    public void setEmailTypes(ArrayList<String> nTypes) {
        mEmailTypes = nTypes;
    }

    public ArrayList<String> getAddressTypes() {
        return mAddressTypes;
    }

    public void setAddressTypes(ArrayList<String> nTypes) {
        mAddressTypes = nTypes;
    }

}
