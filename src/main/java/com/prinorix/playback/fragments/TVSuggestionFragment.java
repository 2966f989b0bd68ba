/*
 * Builds the TV variant of the suggestion screen on AbstractSuggestionFragment. onCreate reads
 * four button gradient colours from the inherited theme, and onCreateView inflates the TV layout.
 * The setUpButtons override gives three CodesButtons the same font, text colour, gradient and
 * shadow, and makes this fragment their click listener. The title and details are always shown.
 * Clicks go to the base handler first, and return-to-menu then also closes the screen.
 */
package com.prinorix.playback.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.Utils;

public class TVSuggestionFragment extends AbstractSuggestionFragment {

    public static final String TAG = "TVSuggestionFragment";

    /**
     * Enabled and disabled gradient colours for the buttons. They are filled in onCreate and only
     * read later by setUpButton, which runs on views created after onCreate in the fragment
     * lifecycle.
     */
    protected int buttonEnabledUpperGradient;
    protected int buttonEnabledLowerGradient;
    protected int buttonDisabledUpperGradient;
    protected int buttonDisabledLowerGradient;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Each colour falls back to Color.TRANSPARENT when the theme Optional is empty, so without
        // a theme the buttons get a fully transparent gradient.
        buttonEnabledUpperGradient = theme.map(Theme::getButtonEnabledUpperGradient).orElse(Color.TRANSPARENT);
        buttonEnabledLowerGradient = theme.map(Theme::getButtonEnabledLowerGradient).orElse(Color.TRANSPARENT);
        buttonDisabledUpperGradient = theme.map(Theme::getButtonDisabledUpperGradient).orElse(Color.TRANSPARENT);
        buttonDisabledLowerGradient = theme.map(Theme::getButtonDisabledLowerGradient).orElse(Color.TRANSPARENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_video_suggestion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View viewArgument, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(viewArgument, savedInstanceState);
        showTitle(true);
        showDetails(true);
    }

    @Override
    void setUpButtons(@NonNull View root) {
        CodesButton view_continue_watching = root.findViewById(R.id.view_continue_watching);
        setUpButton(view_continue_watching);
        // Focus starts on continue-watching, so the first D-pad press on a TV moves from that
        // button.
        view_continue_watching.requestFocus();

        CodesButton view_return_to_menu = root.findViewById(R.id.view_return_to_menu);
        setUpButton(view_return_to_menu);

        CodesButton view_rewind = root.findViewById(R.id.view_rewind);
        setUpButton(view_rewind);
    }

    /**
     * Applies one shared look, so all three buttons match. The 40 dp value is converted to pixels
     * for the current screen density before it goes to setBackgroundGradient as its last argument.
     */
    private void setUpButton(@NonNull CodesButton button) {
        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(textColor);
        button.setBackgroundGradient(buttonEnabledUpperGradient, buttonEnabledLowerGradient,
                buttonDisabledUpperGradient, buttonDisabledLowerGradient, Utils.convertDpToPixels(40));
        ConfigurationManager.setShadowLayer(button);
        // Clicks on every styled button arrive in onClick below.
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View viewArgument) {
        // The base handler runs first for every button. Only return-to-menu gets extra handling
        // here.
        super.onClick(viewArgument);
        int id = viewArgument.getId();
        if (id == R.id.view_return_to_menu) {
            closeScreen();
        }
    }
}
