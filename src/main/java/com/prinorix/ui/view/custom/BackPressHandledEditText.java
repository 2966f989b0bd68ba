/*
 * Edit text that lets the back key close the soft keyboard and reports this to an optional
 * listener. onKeyPreIme sees the key before the input method does and hides the keyboard when back
 * is released. It calls the listener only when a keyboard was actually hidden.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class BackPressHandledEditText extends AppCompatEditText {

    //Listener interface
    public interface OnBackPressedListener {
        void onKeyboardHidedByBackButton();
    }

    private OnBackPressedListener onBackPressedListener;

    public BackPressHandledEditText(final Context context) {
        super(context);
    }

    public BackPressHandledEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressHandledEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnBackPressedListener(final OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // The superclass result is ignored; this method decides the return value itself.
        super.onKeyPreIme(keyCode, event);

        //Catching BackKey pressed
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                final boolean hidden = imm.hideSoftInputFromWindow(getWindowToken(), 0);
                if (hidden && onBackPressedListener != null) {
                    onBackPressedListener.onKeyboardHidedByBackButton();
                }
                // Returning true consumes the back event only when the keyboard was hidden;
                // otherwise, including key-down and a missing InputMethodManager, false lets it
                // propagate.
                return hidden;
            }
        }
        return false;
    }
}
