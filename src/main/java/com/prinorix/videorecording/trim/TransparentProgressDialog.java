/*
 * Sets a fully transparent window background right after construction and leaves the default
 * progress content alone. If getWindow returns null, the dialog keeps its usual background.
 */
package com.prinorix.videorecording.trim;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A progress dialog drawn without its window background, so only the spinner and message show
 * over the trim screen.
 */
public class TransparentProgressDialog extends ProgressDialog
{
    public TransparentProgressDialog(Context context)
    {
        super(context);
        Window window = getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
