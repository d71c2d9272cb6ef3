package com.torrodex.contactsbookmanager.model;

/**
 * One call log entry as backed up and restored. The time and duration are kept as text; the
 * duration is also kept in seconds for restoring.
 */
public class CustomCallLog {
    public enum Type {
        INCOMING,
        OUTGOING,
        MISSED,
        CANCELLED
    }

    private String mName;
    private String mPhone;
    private String mTime;
    private String mDuration;
    private long mDurationInLong;
    private Type mType;

    public CustomCallLog() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String mTime) {
        this.mTime = mTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    public long getDurationInLong() {
        return mDurationInLong;
    }

    public void setDurationInLong(long mDurationInLong) {
        this.mDurationInLong = mDurationInLong;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type mType) {
        this.mType = mType;
    }
}
