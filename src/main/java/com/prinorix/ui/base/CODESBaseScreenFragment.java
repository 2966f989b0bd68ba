/*
 * Styles a screen's toolbar from the configured Theme: background and height, a logo or a text
 * title, the title's alignment, and an optional coloured stripe. onCreate copies the theme values
 * into fields, falling back to 0, false or null when no theme exists. Subclasses set title or
 * logoResId and then call updateToolBar with a view that contains the toolbar ids. Tapping the
 * title or logo re-selects the current section in CODESMainActivity.
 */
package com.prinorix.ui.base;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public abstract class CODESBaseScreenFragment extends BaseFragment {

    protected int textColor;
    /**
     * A value of 0 means no logo, and updateToolBar then shows the text title instead.
     */
    protected int logoResId = 0;
    protected String title;
    protected int edgeMarginPx;
    protected int navStripeHeightPx;
    protected int navBackgroundHeightPx;
    protected boolean navStripeEnabled;
    protected int navStripeColor;
    protected String navBackground;
    protected String navLogoAlignment;
    protected String navTitleAlignment;
    /**
     * Taken from the App graph when the fragment object is constructed.
     */
    protected FontManager fontManager = App.graph().fontManager();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textColor = theme.map(Theme::getTextColor).orElse(0);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        navStripeHeightPx = theme.map(Theme::getNavStripeHeightPx).orElse(0);
        navBackgroundHeightPx = theme.map(Theme::getNavBackgroundHeightPx).orElse(0);
        navStripeEnabled = theme.map(Theme::isNavStripeEnabled).orElse(false);
        navStripeColor = theme.map(Theme::getNavStripeColor).orElse(0);
        navBackground = theme.map(Theme::getNavBackground).orElse(null);
        navLogoAlignment = theme.map(Theme::getNavLogoAlignment).orElse(null);
        navTitleAlignment = theme.map(Theme::getNavTitleAlignment).orElse(null);
    }

    protected void updateToolBar(View view) {
        setUpBackground(view);
        // The logo and the text title are exclusive. Each setup method hides the view of the
        // other.
        if (logoResId != 0) {
            setUpTitleLogo(view);
        } else {
            setUpTitle(view);
        }
        setUpStrip(view);
    }

    private void setUpBackground(View view) {
        if (view != null) {
            View navBar = view.findViewById(R.id.codes_tool_bar);
            if (navBar != null) {
                // A null background keeps the one from the layout. A height of 0 keeps the
                // layout's own height.
                if (navBackground != null && getContext() != null) {
                    Utils.setBackground(getContext(), navBar, navBackground);
                }
                if (navBackgroundHeightPx != 0) {
                    navBar.getLayoutParams().height = navBackgroundHeightPx;
                }
            }
        }
    }

    private void setUpTitleLogo(View view) {
        CODESViewUtils.setVisibility(view.findViewById(R.id.tvToolBarTitle), View.GONE);

        ImageView imageView = view.findViewById(R.id.ivToolBarTitle);
        // Unlike the text title, this view is used without a null check, so a layout with a logo
        // must contain R.id.ivToolBarTitle.
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(logoResId);

        setTitleGravity(imageView, navLogoAlignment);
        imageView.setOnClickListener(this::onTitleClick);
    }

    protected void setTitleGravity(@NonNull View view, @Nullable String alignment) {
        // A null alignment leaves the view's existing layout parameters untouched.
        if (alignment == null) {
            return;
        }

        // These fresh WRAP_CONTENT parameters replace the old ones completely, so margins or rules
        // set in XML are lost. The rules only work when the parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // "left" puts the view right after the left scroll buttons and "right" just before the
        // right ones, both centred vertically. Any other string, e.g. "center", centres it in the
        // parent.
        switch (alignment) {
            case "left": {
                layoutParams.addRule(RelativeLayout.END_OF, R.id.leftToolBarScrollButtons);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            }
            case "right": {
                layoutParams.addRule(RelativeLayout.START_OF, R.id.rightToolBarScrollButtons);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            }
            default: {
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
            }
        }

        view.setLayoutParams(layoutParams);
    }

    private void setUpTitle(View view) {
        CODESViewUtils.setVisibility(view, R.id.ivToolBarTitle, View.GONE);

        FontManager.Font navTitleFont = App.graph().fontManager().getNavTitleFont();
        TextView textView = view.findViewById(R.id.tvToolBarTitle);
        if (textView != null) {
            textView.setText(title);
            Utils.applyFont(textView, navTitleFont);
            // Text auto-sizes uniformly between 8 sp and the font's size in 1 sp steps. For
            // example, a size of 20 lets a long title shrink from 20 sp down to 8 sp to fit.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,
                    8, navTitleFont.getSize(), 1, TypedValue.COMPLEX_UNIT_SP);
            ConfigurationManager.setShadowLayer(textView);

            setTitleGravity(textView, navTitleAlignment);
            textView.setOnClickListener(this::onTitleClick);
            textView.setVisibility(View.VISIBLE);
            CODESViewUtils.applyPressedEffect(textView);
        }
    }

    private void onTitleClick(View view) {
        final FragmentActivity activity = getActivity();
        // Taps do nothing under any host other than CODESMainActivity.
        if (activity instanceof CODESMainActivity) {
            ((CODESMainActivity) activity).onReSelectedSection();
        }
    }

    private void setUpStrip(View view) {
        View strip = view.findViewById(R.id.toolBarStrip);
        if (strip != null) {
            // When enabled, the stripe's height is set from the theme, which is 0 when the theme
            // gives no value.
            if (navStripeEnabled) {
                strip.setVisibility(View.VISIBLE);
                strip.setBackgroundColor(navStripeColor);
                strip.getLayoutParams().height = navStripeHeightPx;
            } else {
                strip.setVisibility(View.GONE);
            }
        }
    }

    protected Optional<CODESIRootActivity> getRootActivity() {
        // Empty when the fragment is detached, because a null activity fails instanceof, or when
        // the host does not implement CODESIRootActivity.
        return Optional.ofNullable(getActivity() instanceof CODESIRootActivity
                ? (CODESIRootActivity) getActivity()
                : null);
    }

}
