package com.prinorix.ui.utils;

import android.content.DialogInterface;

public abstract class DialogCommandHelper {

    // The title is meant to be shown in the dialog built from this helper
    public DialogCommandHelper(String title) {
        // Stored as given, including null.
        titleString = title;
    }

    public abstract void execute(DialogInterface dialog);

    /**
     * Public and untyped; the shown code never reads or writes it.
     */
    public Object obj;

    public String titleString;
}
