/*
 * Pairs a Type, either HEADER or DETAIL, with an int index. The no-argument constructor leaves the
 * type null and the index 0, while the two-argument constructor sets both.
 */
package com.torrodex.contactsbookmanager.model;

public class Position {
    public enum Type {
        HEADER,
        DETAIL
    }

    private Type mType;
    private int mPositionInDetailArray;

    public Type getType() {
        return mType;
    }

    public void setType(Type mType) {
        this.mType = mType;
    }

    public int getPositionInDetailArray() {
        return mPositionInDetailArray;
    }

    public void setPositionInDetailArray(int mPositionInDetailArray) {
        this.mPositionInDetailArray = mPositionInDetailArray;
    }

    public Position() {
    }

    public Position(Type type, int position) {
        mType = type;
        mPositionInDetailArray = position;
    }
}
