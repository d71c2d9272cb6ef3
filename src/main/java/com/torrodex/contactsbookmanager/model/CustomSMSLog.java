/*
 * A mutable holder with only getters and setters. The no-argument constructor leaves the strings
 * and the type null and the millisecond date at 0 until they are set, and nothing here keeps the
 * text date in step with mDateInLong.
 */
package com.torrodex.contactsbookmanager.model;

/**
 * One SMS as backed up and restored. The date is kept both as text and in milliseconds.
 */
public class CustomSMSLog {
    /**
     * An entry can only be an inbox, sent or draft message, and mType stays null until setType is
     * called.
     */
    public enum SMSType {
        INBOX,
        SENT,
        DRAFT
    }

    private String mName;
    private String mNumber;
    private String mBody;
    private String mDate;
    private long mDateInLong;
    private SMSType mType;

    public CustomSMSLog() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String mDate) {
        this.mDate = mDate;
    }

    public long getDateInLong() {
        return mDateInLong;
    }

    public void setDateInLong(long mDateInLong) {
        this.mDateInLong = mDateInLong;
    }

    public SMSType getType() {
        return mType;
    }

    public void setType(SMSType mType) {
        this.mType = mType;
    }
}
