/*
 * Pairs a jxl spreadsheet Image with a row number; until set, the image is null and the row is 0.
 */
package com.torrodex.contactsbookmanager.model;

import jxl.Image;

public class ContactImage {
    private Image mImage;
    private int mRow;

    public ContactImage() {
    }

    public int getRow() {
        return mRow;
    }

    public void setRow(int mRow) {
        this.mRow = mRow;
    }

    public Image getImage() {
        return mImage;
    }

    public void setImage(Image mImage) {
        this.mImage = mImage;
    }

}
