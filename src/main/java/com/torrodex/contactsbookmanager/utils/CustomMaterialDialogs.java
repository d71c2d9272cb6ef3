/*
 * Provides helpers that start a titled list dialog builder and return it unbuilt, so callers can
 * add selection callbacks before building or showing it.
 */
package com.torrodex.contactsbookmanager.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class CustomMaterialDialogs {

    /**
     * The int overload passes items to the library as an array resource id.
     */
    public static MaterialDialog.Builder createListDialog(Context context, String title, int items){
        return new MaterialDialog.Builder(context)
                .title(title)
                .items(items);
    }

    public static MaterialDialog.Builder createListDialog(Context context, String title, String[] items){
        return new MaterialDialog.Builder(context)
                .title(title)
                .items(items);
    }

}
