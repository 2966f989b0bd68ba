/*
 * TV version of the search screen. It inflates a layout holding a search field, a rows layout and
 * a footer, and reports searches and result checks through TvSearchStrategyListener. D-pad keys
 * stay on the field while there are no results, and openHeaderChild from the rows layout returns
 * focus to the search container. updateFocus moves focus back to the field when the rows layout
 * has its first item selected. updateFooter shows the name and description of the focused content
 * unless the theme shows details generally.
 */
package com.prinorix.ui.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;
import com.prinorix.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import java8.util.Optional;

import timber.log.Timber;

public class TvSearchStrategy implements SearchStrategy, TVSectionLinearLayout.NavigationListener {

    private FrameLayout searchContainer;
    private EditText searchEditText;
    private TvSearchStrategyListener listener;
    private boolean showKeyboard;

    private String key;
    private TVSectionLinearLayout rowsLayout;
    private TVFooter footerView;
    private Optional<Theme> theme;
    /**
     * Read once from the theme, false if none is set; when true, the footer is kept hidden for the
     * whole screen.
     */
    private final boolean generalShowDetails;

    /**
     * Expects ConfigurationManager.getTheme() to return a non-null Optional, since map is called
     * on it directly.
     */
    TvSearchStrategy(TvSearchStrategyListener listener, boolean showKeyboard, String key) {
        this.listener = listener;
        this.showKeyboard = showKeyboard;
        this.key = key;
        this.theme = ConfigurationManager.getTheme();

        this.generalShowDetails = theme.map(Theme::isGeneralShowDetails).orElse(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_search, container, false);
        searchContainer = view.findViewById(R.id.fl_search);
        searchEditText = view.findViewById(R.id.et_search);

        // The key is pre-filled only when it is non-empty and not numeric by Common.isNumeric;
        // "123" leaves the field empty.
        if (key != null && key.length() > 0 && !Common.isNumeric(key)) {
            searchEditText.setText(key);
        }

        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (listener != null) {
                    listener.onSearch(v.getText().toString());
                    Utils.hideKeyboard(v);
                }
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                Utils.hideKeyboard(v);
                return true;
            }
            return false;
        });

        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // While showKeyboard is false, focusing the field hides the keyboard instead.
                // Every focus gain hides the footer.
                if (showKeyboard) {
                    Utils.showKeyboard(v);
                } else {
                    Utils.hideKeyboard(v);
                }

                footerView.setVisibility(View.GONE);
            }

            // The selected state drives the StateListDrawable below, giving the focused colour
            // while the field has focus.
            searchContainer.setSelected(hasFocus);
        });

        searchEditText.setOnKeyListener((v, keyCode, event) -> {
            // Up or down is consumed only when the listener reports no results, keeping focus on
            // the field. With results, returning false lets the D-pad move into the rows. Example:
            // DPAD_DOWN with hasResults() false returns true, so the key is eaten.
            boolean userCanSwitchRows = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyDown = event.getKeyCode();
                if (keyDown == KeyEvent.KEYCODE_DPAD_DOWN ||
                        keyDown == KeyEvent.KEYCODE_DPAD_UP) {
                    if (listener != null) {
                        userCanSwitchRows = !listener.hasResults();
                    }
                }
            }
            return userCanSwitchRows;
        });

        // The empty state set matches every state, so it must be added after state_selected;
        // StateListDrawable uses the first match.
        StateListDrawable backgroundDrawable = new StateListDrawable();
        ColorDrawable focusColorDrawable = new ColorDrawable(ContextCompat.getColor(view.getContext(), R.color.search_field_focused));
        backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, focusColorDrawable);
        ColorDrawable unfocusedColorDrawable = new ColorDrawable(ContextCompat.getColor(view.getContext(), R.color.search_field));
        backgroundDrawable.addState(new int[]{}, unfocusedColorDrawable);
        searchContainer.setBackground(backgroundDrawable);

        View menuView = view.findViewById(R.id.menuView);

        ViewGroup.LayoutParams params = menuView.getLayoutParams();
        // The bar height and the rows header height use the same sum, so both stay aligned.
        params.height = getSearchBarHeight(menuView.getContext());
        menuView.setLayoutParams(params);

        footerView = view.findViewById(R.id.footerView);
        rowsLayout = view.findViewById(R.id.rows);
        rowsLayout.setNavigationListener(this);
        rowsLayout.setSelectedItem(1);

        rowsLayout.setHeaderItemHeight(getSearchBarHeight(rowsLayout.getContext()));
        rowsLayout.setFirstItem(1);

        if (generalShowDetails) {
            footerView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Adds two pixel dimensions and truncates the fraction, e.g. 72.0 plus 8.5 gives 80.
     */
    public int getSearchBarHeight(Context context) {
        return (int)(context.getResources().getDimension(R.dimen.tv_search_height)
                + context.getResources().getDimension(R.dimen.tv_search_margin_top));
    }

    @Override
    public void updateFocus() {
        if (rowsLayout.isFirstItemSelected()) {
            boolean focusSet = searchEditText.requestFocus();
            Timber.d("search focus: %s", focusSet);

            if (showKeyboard) {
                Utils.showKeyboard(searchEditText);
            }
        }

        // When the keyboard was suppressed, a Timer sets showKeyboard after 100 ms, so later focus
        // gains open it while this call does not. Each call made while the flag is false starts a
        // new Timer.
        if (!showKeyboard) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    showKeyboard = true;
                }
            }, 100);
        }
    }

    public void updateFooter(UpdateFooterEvent event) {
        // This does nothing if called before onCreateView has assigned the footer, or when details
        // are shown generally.
        if (footerView == null || generalShowDetails) {
            return;
        }

        CODESContentObject object = event.getObject();
        boolean isFavorite = event.isFavorites();

        String title = object.getName();
        // For 4K content, the name is wrapped in the uhd_prefix format string.
        if (object.isSupport4K()) {
            title = footerView.getContext().getString(R.string.uhd_prefix, title);
        }

        String subtitle = object.getDescription();
        // For favourites events, the add/remove favourites hint replaces the description.
        if (isFavorite) {
            subtitle = footerView.getContext().getString(R.string.tvos_addremovefavorites);
        }

        footerView.updateTexts(title, subtitle, false);
        footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void openHeaderChild() {
        // This is the rows layout's navigation callback, registered in onCreateView; it moves
        // focus from the rows back to the search container.
        searchContainer.requestFocus();
    }

    public interface TvSearchStrategyListener {
        void onSearch(String key);

        boolean hasResults();
    }
}
