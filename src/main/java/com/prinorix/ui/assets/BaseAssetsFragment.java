/*
 * Abstract base for fragments that show details of one asset. onCreate caches fonts from the font
 * manager and reads every theme value into fields, with 0 or false when the inherited theme is
 * empty. onViewCreated then uses those cached fields to style the background, the dividers, and
 * the total-result and description text. onCreate must therefore run first. Subclasses call
 * setUpTitle themselves and supply setUpShowImage.
 */
package com.prinorix.ui.assets;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.tv.ConnectSdkFragment;
import com.prinorix.ui.view.custom.AutoResizeTextView;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public abstract class BaseAssetsFragment extends ConnectSdkFragment {
    /**
     * Simple name of this base class. Subclasses that do not declare their own tag share this
     * value.
     */
    public final static String FRAGMENT_TAG = BaseAssetsFragment.class.getSimpleName();

    /**
     * Pixel height added to edgeMarginPx to give the title bar its height.
     */
    int navBackgroundHeightPx;
    int dividerHeightPx;
    protected TextView tvDescription;
    protected TextView tvTotalResult;
    protected int textColor;
    protected int textColorLightStyle;
    /**
     * Background color for the title view.
     */
    int assetsHeaderColor;
    protected boolean contentBorderEnabled;
    protected int contentBorderColor;
    protected int contentBorderThicknessPx;
    protected float contentThumbRadius;
    protected int appColor;
    protected boolean roundCorners;
    /**
     * When true, setUpDivider hides every divider instead of styling it.
     */
    boolean disableAssetsStripes;
    /**
     * Chooses the white shadow background over the black one in setBackgroundShadow.
     */
    protected boolean assetUseLightStyle;
    /**
     * Padding in pixels for the text views. Subclasses also use it for the options list padding
     * and button margins.
     */
    protected int edgeMarginPx;

    /**
     * Assigned only in setUpTitle, so it stays null until a subclass calls that method.
     */
    private AutoResizeTextView tvTitle;

    protected FontManager.Font navFont;
    protected FontManager.Font secondaryFont;
    protected FontManager.Font primaryFont;
    protected boolean isShowLanguage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navFont = App.graph().fontManager().getNavTitleFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
        primaryFont = App.graph().fontManager().getPrimaryFont();

        // Each read falls back to false or 0 when no theme is present. Colors then become 0, which
        // Android treats as fully transparent, and sizes become 0 px.
        disableAssetsStripes = theme.map(Theme::isDisableAssetsStripes).orElse(false);
        assetUseLightStyle = theme.map(Theme::isAssetUseLightStyle).orElse(false);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        navBackgroundHeightPx = theme.map(Theme::getNavBackgroundHeightPx).orElse(0);
        dividerHeightPx = theme.map(Theme::getDividerHeightPx).orElse(0);
        textColor = theme.map(Theme::getAssetsTextColor).orElse(0);
        appColor = theme.map(Theme::getAppColor).orElse(0);
        textColorLightStyle = theme.map(Theme::getTextColorLightStyle).orElse(0);
        assetsHeaderColor = theme.map(Theme::getAssetsHeaderColor).orElse(0);
        contentBorderColor = theme.map(Theme::getContentBorderColor).orElse(0);
        contentBorderThicknessPx = theme.map(Theme::getContentBorderThicknessPx).orElse(0);
        roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
        contentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
        contentThumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);
        isShowLanguage = (Boolean) theme.map(Theme::isShowLanguage).orElse(false);
    }

    /**
     * The text views are looked up last, so tvTotalResult and tvDescription are set by the time a
     * subclass's onViewCreated continues after its super call.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackgroundShadow(view);
        ImageView chromecastBtn = view.findViewById(R.id.chromeCastButton);
        setUpButtonNext(chromecastBtn);
        // ARGB value: black with alpha 0x88, about 53% opacity.
        CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88000000);
        setUpDivider(view.findViewById(R.id.topAssetsDivider));
        setUpDivider(view.findViewById(R.id.bottomAssetsDivider));
        setUpTotalResult(view);
        setUpDescription(view);
    }

    /**
     * Lets the auto-resizing title shrink but never grow beyond the nav font size. The height is
     * set on the existing layout params: for example, a nav height of 120 and a margin of 16 give
     * 136 px.
     */
    protected void setUpTitle(View view, String itemTitle) {
        tvTitle = view.findViewById(R.id.title);
        tvTitle.setMaxSpValue(App.graph().fontManager().getNavTitleFont().getSize());
        Utils.applyFont(tvTitle, navFont, textColor);
        ConfigurationManager.setShadowLayer(tvTitle);
        ViewGroup.LayoutParams actionBarLayout = tvTitle.getLayoutParams();
        actionBarLayout.height = navBackgroundHeightPx + edgeMarginPx;
        tvTitle.setText(itemTitle);
        tvTitle.setBackgroundColor(assetsHeaderColor);
    }

    protected abstract void setUpShowImage(View view);

    /**
     * Horizontal padding only; no top or bottom padding.
     */
    protected void setUpDescription(View view) {
        tvDescription = view.findViewById(R.id.tvDescription);
        Utils.applyFont(tvDescription, primaryFont, textColor);
        tvDescription.setPadding(edgeMarginPx, 0, edgeMarginPx, 0);
    }

    /**
     * Applies the secondary font without passing textColor. Padding is on the left, top and right,
     * with none at the bottom.
     */
    protected void setUpTotalResult(View view) {
        tvTotalResult = view.findViewById(R.id.tvTotalResult);
        Utils.applyFont(tvTotalResult, secondaryFont);
        tvTotalResult.setPadding(edgeMarginPx, edgeMarginPx, edgeMarginPx, 0);
    }

    /**
     * Null-tolerant. VISIBLE is set explicitly so a divider that was hidden before shows again
     * when stripes are enabled.
     */
    protected void setUpDivider(View divider) {
        if (divider == null) return;
        if (disableAssetsStripes) {
            divider.setVisibility(View.GONE);
            return;
        }
        divider.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams actionBarLayout = divider.getLayoutParams();
        actionBarLayout.height = dividerHeightPx;
        divider.setBackgroundColor(appColor);
    }

    /**
     * Uses a white or black shadow color resource depending on the light-style flag; a null view
     * is ignored.
     */
    protected void setBackgroundShadow(View view) {
        if (view != null) {
            if (assetUseLightStyle) {
                view.setBackgroundColor(getResources().getColor(R.color.white_non_blur_shadow));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.black_non_blur_shadow));
            }
        }
    }

}
