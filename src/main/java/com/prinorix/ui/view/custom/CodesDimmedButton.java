/*
 * Plain AppCompatButton subclass whose only addition is a public field tying the button to a form
 * row.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.prinorix.manager.configuration.forms.RowInForm;

public class CodesDimmedButton extends AppCompatButton {

    /**
     * Assigned from outside; the constructors leave it null.
     */
    public RowInForm row;

    public CodesDimmedButton(final Context context) {
        super(context);
    }

    public CodesDimmedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CodesDimmedButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
