/*
 * Shows a full-screen, theme-coloured dialog with a title, a link text and a single button that
 * dismisses it. Colours come from the configured theme in onCreate, fonts and sizes are applied to
 * the views in onViewCreated, and onResume gives the button focus.
 */
package com.prinorix.ui.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class ForgotPasswordDialog extends DialogFragment {
    /* Views */
    private CodesButton okButton;
    private TextView linkText;
    private TextView titleText;
    /* Colors */
    protected int buttonEnabledUpperGradient;
    protected int buttonEnabledLowerGradient;
    protected int buttonDisabledUpperGradient;
    protected int buttonDisabledLowerGradient;
    protected int textColor;

    /**
     * Read once when the fragment object is created, so a theme set later is not picked up by this
     * instance.
     */
    Optional<Theme> theme = ConfigurationManager.getTheme();

    public static ForgotPasswordDialog newInstance() {
        final ForgotPasswordDialog fragment = new ForgotPasswordDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no theme, every colour falls back to 0, which is a fully transparent colour int.
        textColor = theme.map(Theme::getTextColor).orElse(0);
        buttonEnabledUpperGradient = theme.map(Theme::getButtonEnabledUpperGradient).orElse(0);
        buttonEnabledLowerGradient = theme.map(Theme::getButtonEnabledLowerGradient).orElse(0);
        buttonDisabledUpperGradient = theme.map(Theme::getButtonDisabledUpperGradient).orElse(0);
        buttonDisabledLowerGradient = theme.map(Theme::getButtonDisabledLowerGradient).orElse(0);

        // Must run in onCreate, before the dialog is built, for the full-screen no-title style to
        // take effect.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_forgot_password, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initializing UI Components
        okButton = view.findViewById(R.id.btn_ok);
        linkText = view.findViewById(R.id.link_text);
        titleText = view.findViewById(R.id.title_text);

        Utils.applyFont(linkText, App.graph().fontManager().getPrimaryFont());
        Utils.applyFont(titleText, App.graph().fontManager().getPrimaryFont());

        okButton.setOnClickListener(v -> dismiss());

        FontManager.Font navTitleFont = App.graph().fontManager().getNavTitleFont();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // Half the screen width in pixels, for example 540 on a display 1080 pixels wide.
        okButton.getLayoutParams().width = (int) (metrics.widthPixels / 2);
        okButton.setTypeface(navTitleFont.getTypeFace());
        // Font size is taken as dp, so it does not follow the user's font scale; the 40 dp
        // gradient value is converted to pixels before use.
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, navTitleFont.getSize());
        okButton.setTextColor(textColor);
        okButton.setBackgroundGradient(buttonEnabledUpperGradient, buttonEnabledLowerGradient,
                buttonDisabledUpperGradient, buttonDisabledLowerGradient,
                Utils.convertDpToPixels(40F));

        ConfigurationManager.setShadowLayer(okButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested on every resume, so the button is focused again whenever the dialog
        // returns to the foreground.
        okButton.setFocusable(true);
        okButton.requestFocus();
    }
}
