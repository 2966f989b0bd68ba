/*
 * Builds a search bar in code: an icon, a single-line text field and a close button inside a
 * RelativeLayout, with the background taken from the configured theme. Queries go to one
 * SearchListener, both on the keyboard's search action and when the field loses focus while empty.
 * Typing shows or hides the close button, and clicking it clears the text. Focus gain opens the
 * soft keyboard; focus loss and detaching from the window close it.
 */
package com.prinorix.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class SearchViewLayout extends RelativeLayout {

    private AppCompatEditText editText;

    private SearchListener listener;

    private ImageView closeButton;
    private ImageView searchIcon;
    /**
     * Each constructor fetches this before init(), because init() reads it for the background
     * colour.
     */
    private Optional<Theme> theme;

    public SearchViewLayout(Context context) {
        super(context);
        theme = ConfigurationManager.getTheme();
        init();
    }

    public SearchViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        theme = ConfigurationManager.getTheme();
        init();
    }

    public SearchViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        theme = ConfigurationManager.getTheme();
        init();
    }

    public SearchViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        theme = ConfigurationManager.getTheme();
        init();
    }

    /**
     * The icon and close button get their ids before the field's layout rules refer to them.
     * RelativeLayout resolves those rules when it measures, so the close button can be added last.
     */
    private void init() {
        //create container for the icon
        searchIcon = new AppCompatImageView(getContext());
        searchIcon.setId(R.id.searchIcon);

        //create the EditText
        editText = new AppCompatEditText(getContext());

        closeButton = new ImageView(getContext());
        closeButton.setId(R.id.searchCloseButton);

        searchIcon.setImageResource(android.R.drawable.ic_menu_search);

        LayoutParams layoutParamsIcon = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsIcon.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParamsIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        // These margins are raw pixels, not dp, unlike the padding below.
        layoutParamsIcon.setMarginEnd(10);
        layoutParamsIcon.setMarginStart(10);

        searchIcon.setLayoutParams(layoutParamsIcon);
        addView(searchIcon);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The field stretches between the icon on the start side and the close button on the end
        // side.
        layoutParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, searchIcon.getId());
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        editText.setLayoutParams(layoutParams);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setHint(R.string.search);
        // The search action is consumed even with no listener. In that case the keyboard stays
        // open, since hideKeyboard is only called after notifying a listener.
        editText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (SearchViewLayout.this.listener != null) {
                    SearchViewLayout.this.listener.onSearch(view.getText().toString());
                    hideKeyboard();
                }

                return true;
            }
            return false;
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for programmatic setText, so setEditText and the close click
                // keep the button in step with the text.
                if (closeButton != null) {
                    closeButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showKeyboard();
            } else {
                hideKeyboard();

                String searchText = ((EditText) v).getText().toString();
                // Only an empty field is reported on focus loss, so the listener can react to a
                // cleared search. Non-empty text waits for the search action.
                if (TextUtils.isEmpty(searchText) && listener != null) {
                    listener.onSearch(searchText);
                }
            }
        });
        addView(editText);


        LayoutParams closeButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButtonParams.setMarginEnd(10);
        closeButtonParams.setMarginStart(10);

        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setVisibility(GONE);
        // Setting "" fires onTextChanged, which hides the button too. The listener is not told
        // until the field loses focus or search is pressed.
        closeButton.setOnClickListener(v -> {
            editText.setText("");
            v.setVisibility(GONE);
        });

        CODESViewUtils.applyPressedEffect(closeButton);
        addView(closeButton);


        // An empty theme, or one whose search bar colour maps to null, falls back to white.
        if (theme != null) {
            setBackgroundColor(theme.map(Theme::getSearchBarBackgroundColor).orElse(Color.WHITE));
        } else {
            setBackgroundColor(Color.WHITE);
        }

        // 3 dp, converted to pixels, is applied on all four sides.
        final int SEARCH_VIEW_PADDING = Utils.convertDpToPixels(3);
        setPadding(
                SEARCH_VIEW_PADDING,
                SEARCH_VIEW_PADDING,
                SEARCH_VIEW_PADDING,
                SEARCH_VIEW_PADDING);
    }

    public void setOnSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the field's window token, so it also works during detach; it is called from
     * onDetachedFromWindow so the keyboard does not outlive the bar.
     */
    protected void hideKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    protected void showKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideKeyboard();
    }

    public void setEditText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    /**
     * Meant to be called after construction to replace the default icons, for example with black
     * ones for dark text.
     */
    public void setCloseImageResource(int id) {
        closeButton.setImageResource(id);
    }

    public void setSearchImageResource(int id) {
        searchIcon.setImageResource(id);
    }

    /**
     * Receives the field's raw text, which may be empty.
     */
    public interface SearchListener {
        void onSearch(String data);
    }
}
