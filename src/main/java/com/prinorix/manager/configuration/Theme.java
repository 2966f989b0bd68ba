/*
 * Holds theme settings as nullable fields, each tied by a PListField key name, and turns them into
 * values that views can use: raw strings, parsed color ints, pixel sizes, flags and ratios.
 * Nothing in the class assigns a field, so the values arrive from outside. Every getter reads the
 * current field on each call rather than caching a result. Most getters supply a default when a
 * field is null, and several chain to other getters: the parsed text color feeds the post, pager,
 * feed and indicator colors, and the edge margin feeds post spacing and section title margin. Some
 * results also depend on global state read from Common and ConfigurationManager, namely TV mode,
 * landscape orientation and debug switches.
 */
package com.prinorix.manager.configuration;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.utils.Utils;
import com.google.gson.Gson;

import java8.util.Optional;

/**
 * Fields use boxed types, so null can mark a key that was never supplied. Each getter then picks
 * its own fallback: 0, false, true, a fixed constant, or another getter's result. Check the getter
 * before assuming what an absent key means.
 */
public final class Theme extends FieldReferenceSource {

    /**
     * Added only in getTableRowPosterHeightTv; the other TV row heights are returned without
     * padding. Because it is static, Gson leaves it out of the toString output.
     */
    private static final int TV_TABLE_HEIGHT_PADDING = 3;

    /**
     * Each annotation names the source key for the field below it. Key and field names usually
     * match but not always, so search by the key string when tracing a setting. For instance,
     * category_color_strip_enabled feeds categoryColorStripeEnabled and filter_cell_height_tablet
     * feeds filterCelHeightTablet.
     */
    @PListField("app_primary_font")
    private String appPrimaryFont;

    @PListField("app_primary_font_size")
    private String appPrimaryFontSize;

    @PListField("app_primary_font_color")
    private String appPrimaryFontColor;

    @PListField("app_primary_italic_font")
    private String appPrimaryItalicFont;

    @PListField("app_pager_title_font_size")
    private String appPagerTitleFontSize;

    @PListField("app_secondary_font")
    private String appSecondaryFont;

    @PListField("app_secondary_italic_font")
    private String appSecondaryItalicFont;

    @PListField("app_secondary_font_size")
    private String appSecondaryFontSize;

    @PListField("app_secondary_font_color")
    private String appSecondaryFontColor;

    @PListField("nav_title_color")
    private String navTitleColor;

    @PListField("nav_title_font")
    private String navTitleFont;

    @PListField("nav_title_font_size")
    private String navTitleFontSize;

    @PListField("menu_cell_font")
    private String menuCellFont;

    @PListField("menu_cell_font_size")
    private String menuCellFontSize;

    @PListField("menu_cell_text_color")
    private String menuCellTextColor;

    @PListField("menu_title_font_size")
    private String menuTitleFontSize;

    /**
     * Boolean settings like this stay null when the key is absent. Their getters mostly treat null
     * as false; isPostReactionsBarEnabled and isCategoryColorStripeEnabled are the exceptions and
     * treat null as true.
     */
    @PListField("menu_title_enabled")
    private Boolean menuTitleEnabled;

    /**
     * Read by two getters with different contracts: getHomeRowTitleFontColor returns the raw text,
     * while getHomeRowTitleColor parses it and falls back to the text color.
     */
    @PListField("home_row_title_color")
    private String homeRowTitleColor;

    @PListField("home_row_title_font")
    private String homeRowTitleFont;

    @PListField("home_row_title_font_size")
    private String homeRowTitleFontSize;

    @PListField("overlay_text_font")
    private String overlayTextFont;

    @PListField("overlay_text_font_size")
    private String overlayTextFontSize;

    @PListField("overlay_text_font_color")
    private String overlayTextFontColor;

    @PListField("overlay_text_background_color")
    private String overlayTextBackgroundColor;

    @PListField("inline_text_font")
    private String inlineTextFont;

    @PListField("inline_text_font_color")
    private String inlineTextFontColor;

    @PListField("inline_text_font_size")
    private String inlineTextFontSize;

    @PListField("inline_text_background_color")
    private String inlineTextBackgroundColor;

    @PListField("section_header_font")
    private String sectionHeaderFont;

    @PListField("section_header_font_size")
    private String sectionHeaderFontSize;

    @PListField("section_header_font_color")
    private String sectionHeaderFontColor;

    @PListField("app_error_font")
    private String appErrorFont;

    @PListField("app_error_font_size")
    private String appErrorFontSize;

    @PListField("app_error_font_color")
    private String appErrorFontColor;

    @PListField("app_banner_font")
    private String appBannerFont;

    @PListField("app_banner_font_size")
    private String appBannerFontSize;

    @PListField("app_banner_font_color")
    private String appBannerFontColor;

    @PListField("app_banner_details_font")
    private String appBannerDetailsFont;

    /**
     * Holds either a color string containing '#' or a drawable resource name. getAppBackground
     * only looks for a TV drawable variant in the second case.
     */
    @PListField("app_background")
    private String appBackground;

    @PListField("app_color")
    private String appColor;

    @PListField("app_vary_stripe_color")
    private Boolean appVaryStripeColor;

    @PListField("app_vary_scheme_color")
    private Boolean appVarySchemeColor;

    @PListField("app_secondary_color")
    private String appSecondaryColor;

    @PListField("app_gradient_color_1")
    private String appGradientColor1;

    @PListField("app_gradient_color_2")
    private String appGradientColor2;

    @PListField("nav_background")
    private String navBackground;

    /**
     * Float size settings like this one hold unconverted numbers. The matching Px getters pass
     * them through Utils.convertDpToPixels and return 0 when they are unset.
     */
    @PListField("nav_background_height")
    private Float navBackgroundHeight;

    @PListField("nav_tint")
    private String navTint;

    @PListField("nav_title_alignment")
    private String navTitleAlignment;

    @PListField("shadow_color")
    private String shadowColor;

    @PListField("shadow_radius")
    private Integer shadowRadius;

    @PListField("shadow_opacity")
    private Float shadowOpacity;

    @PListField("stats_header_level_name_disabled")
    private Boolean statsHeaderLevelNameDisabled;

    @PListField("stats_header_progress_details_enabled")
    private Boolean statsHeaderProgressDetailsEnabled;

    @PListField("stats_dividers_enabled")
    private Boolean statsDividersEnabled;

    @PListField("stats_background_color")
    private String statsBackgroundColor;

    @PListField("nav_logo_alignment")
    private String navLogoAlignment;

    @PListField("menu_indicator_color")
    private String menuIndicatorColor;

    @PListField("menu_row_height")
    private Float menuRowHeight;

    @PListField("menu_account_row_height")
    private Float menuAccountRowHeight;

    @PListField("menu_background_color")
    private String menuBackgroundColor;

    @PListField("menu_cell_background_color")
    private String menuCellBackgroundColor;

    @PListField("menu_section_divider_color")
    private String menuSectionDividerColor;

    @PListField("menu_section_divider_height")
    private Float menuSectionDividerHeight;

    @PListField("menu_width")
    private Float menuWidth;

    @PListField("split_view_master_width")
    private Float splitViewMasterWidth;

    @PListField("split_view_detail_width")
    private Float splitViewDetailWidth;

    @PListField("shadow_offset")
    private Float shadowOffset;

    @PListField("tab_background")
    private String tabBackground;

    @PListField("tab_tint")
    private String tabTint;

    @PListField("tab_use_overlay")
    private Boolean tabUseOverlay;

    @PListField("tab_stripe_enabled")
    private Boolean tabStripeEnabled;

    @PListField("tab_height")
    private Integer tabHeight;

    @PListField("tab_hide_title")
    private Boolean tabHideTitle;

    @PListField("tab_back_extension")
    private Float tabBackExtension;

    @PListField("tab_back_extension_tablet")
    private Float tabBackExtensionTablet;

    @PListField("text_color")
    private String textColor;

    @PListField("text_color_light_style")
    private String textColorLightStyle;

    @PListField("category_spacing")
    private Integer categorySpacing;

    @PListField("home_item_details_color")
    private String homeItemDetailsColor;

    @PListField("table_row_margin")
    private Float tableRowMargin;

    @PListField("menu_section_title_color")
    private String menuSectionTitleColor;

    @PListField("button_enabled_upper_gradient")
    private String buttonEnabledUpperGradient;

    @PListField("button_enabled_lower_gradient")
    private String buttonEnabledLowerGradient;

    @PListField("button_disabled_upper_gradient")
    private String buttonDisabledUpperGradient;

    @PListField("button_disabled_lower_gradient")
    private String buttonDisabledLowerGradient;

    @PListField("disable_finish_view_suggestions")
    private Boolean disableFinishViewSuggestions;

    @PListField("downloads_icon_enabled")
    private Boolean downloadsIconEnabled;

    @PListField("emphasized_text_underline_thickness")
    private Integer emphasizedTextUnderlineThickness;

    @PListField("divider_height")
    private Float dividerHeight;

    @PListField("section_title_margin")
    private Float sectionTitleMargin;

    @PListField("section_title_inset")
    private Float sectionTitleInset;

    @PListField("row_title_margin")
    private Integer rowTitleMargin;

    @PListField("content_thumb_width")
    private Integer contentThumbWidth;

    @PListField("content_thumb_slider_width")
    private Integer contentThumbSliderWidth;

    @PListField("character_thumb_width")
    private Integer characterThumbWidth;

    /**
     * Stored as text, unlike the Integer thumb widths around it, so getAvatarThumbWidthPx has to
     * confirm the text is all digits before parsing it.
     */
    @PListField("avatar_thumb_width")
    private String avatarThumbWidth;

    @PListField("slider_width_tablet")
    private Integer sliderWidthTablet;

    @PListField("round_corners")
    private Boolean roundCorners;

    @PListField("nav_controller_background_color")
    private String navControllerBackgroundColor;

    /**
     * The key is spelled "strip" but the field is spelled "Stripe"; rename neither side without
     * the other.
     */
    @PListField("category_color_strip_enabled")
    private Boolean categoryColorStripeEnabled;

    @PListField("post_spacing")
    private Integer postSpacing;

    @PListField("content_thumb_radius")
    private Integer contentThumbRadius;

    @PListField("content_thumb_slider_radius")
    private Integer contentThumbSliderRadius;

    @PListField("content_border_enabled")
    private Boolean contentBorderEnabled;

    @PListField("content_border_thickness")
    private Float contentBorderThickness;

    @PListField("content_border_color")
    private String contentBorderColor;

    @PListField("edge_margin")
    private Float edgeMargin;

    @PListField("nav_stripe_color")
    private String navStripeColor;

    @PListField("nav_stripe_height")
    private Float navStripeHeight;

    @PListField("nav_stripe_enabled")
    private Boolean navStripeEnabled;

    @PListField("banner_background_color")
    private String bannerBackgroundColor;

    @PListField("assets_show_details")
    private Boolean assetsShowDetails;

    @PListField("news_type_icons_enabled")
    private Boolean newsTypeIconEnabled;

    @PListField("assets_header_color")
    private String assetsHeaderColor;

    @PListField("assets_text_color")
    private String assetsTextColor;

    @PListField("slider_as_table_scale_factor")
    private Float sliderAsTableScaleFactor;

    @PListField("tv_header_height")
    private Float tvHeaderHeight;

    @PListField("tv_footer_height")
    private Float tvFooterHeight;

    @PListField("tv_header_color")
    private String tvHeaderColor;

    @PListField("tv_footer_color")
    private String tvFooterColor;

    @PListField("tv_assets_footer_height")
    private Integer tvAssetsFooterHeight;

    @PListField("tv_header_divider_color")
    private String tvHeaderDividerColor;

    @PListField("tv_footer_divider_color")
    private String tvFooterDividerColor;

    @PListField("tv_profile_overlay_width")
    private Integer tvProfileOverlayWidth;

    @PListField("tv_header_top_margin")
    private Float tvHeaderTopMargin;

    @PListField("force_widescreen_assets_thumbnails")
    private Boolean forceWideScreenAssetsThumbnails;

    @PListField("assets_background_color")
    private String assetsBackgroundColor;

    @PListField("assets_group_background_color")
    private String assetsGroupBackgroundColor;

    @PListField("assets_use_light_style")
    private Boolean assetUseLightStyle;

    @PListField("linear_use_light_style")
    private Boolean linearUseLightStyle;

    @PListField("show_season_episode_num")
    private Boolean showSeasonEpisodeNum;

    @PListField("show_language")
    private Boolean showLanguage;

    @PListField("general_show_details")
    private Boolean generalShowDetails;

    @PListField("general_show_minimal_details")
    private Boolean generalShowMinimalDetails;

    @PListField("italic_content_fonts_enabled")
    private Boolean italicContentFontsEnabled;

    @PListField("button_text_shadow_enabled")
    private Boolean buttonTextShadowEnabled;

    @PListField("elements_corner_radius_ratio")
    private Float elementsCornerRadiusRatio;

    @PListField("disable_content_image_shadows")
    private Boolean disableContentImageShadows;

    @PListField("force_uppercase_row_titles")
    private Boolean forceUppercaseRowTitles;

    @PListField("content_details_disable_progress_bar")
    private Boolean contentDetailsDisableProgressBar;

    @PListField("content_details_disable_subtitle")
    private Boolean contentDetailsDisableSubtitle;

    @PListField("video_small_back_button_enabled")
    private Boolean videoSmallBackButtonEnabled;

    @PListField("disable_assets_stripes")
    private Boolean disableAssetsStripes;

    @PListField("disable_feature_next_previous")
    private Boolean disableFeatureNextPrevious;

    @PListField("disable_watermark")
    private Boolean disableWaterMark;

    @PListField("tv_dark_blur_enabled")
    private Boolean tvDarkBlurEnabled;

    @PListField("menu_section_icons_enabled")
    private Boolean menuSectionIconsEnabled;

    @PListField("login_icon_enabled")
    private Boolean loginIconEnabled;

    @PListField("menu_account_cell_background_color")
    private String menuAccountCellBackGroundColor;

    @PListField("message_header_background_color")
    private String messageHeaderBackgroundColor;

    @PListField("message_options_background_color")
    private String messageOptionsBackgroundColor;

    @PListField("message_text_color")
    private String messageTextColor;

    @PListField("player_hide_controls")
    private Boolean playerHideControls;

    @PListField("form_row_text_height")
    private Float formRowTextHeight;

    @PListField("form_row_field_height")
    private Float formRowFieldHeight;

    @PListField("form_row_button_height")
    private Float formRowButtonHeight;

    @PListField("form_row_textview_height")
    private Float formRowTextViewHeight;

    @PListField("lower_button_bar_inset")
    private Float lowerButtonBarInset;

    @PListField("search_disable_static_back")
    private Boolean searchDisableStaticBack;

    @PListField("section_header_logo_height")
    private Integer sectionHeaderLogoHeight;

    @PListField("inline_text_row_height_factor")
    private Float inlineTextRowHeightFactor;

    @PListField("table_row_standard_height")
    private Float tableRowStandardHeight;

    @PListField("table_row_square_height")
    private Float tableRowSquareHeight;

    @PListField("table_row_poster_height")
    private Float tableRowPosterHeight;

    @PListField("table_row_widescreen_height")
    private Float tableRowWideScreenHeight;

    @PListField("table_row_standard_height_tablet")
    private Float tableRowStandardHeightTablet;

    @PListField("table_row_square_height_tablet")
    private Float tableRowSquareHeightTablet;

    @PListField("table_row_poster_height_tablet")
    private Float tableRowPosterHeightTablet;

    @PListField("table_row_widescreen_height_tablet")
    private Float tableRowWideScreenHeightTablet;

    /**
     * The _tv row heights are returned as raw floats with no pixel conversion, unlike the phone
     * and tablet variants above, which have Px getters.
     */
    @PListField("table_row_standard_height_tv")
    private Float tableRowStandardHeightTv;

    @PListField("table_row_square_height_tv")
    private Float tableRowSquareHeightTv;

    @PListField("table_row_poster_height_tv")
    private Float tableRowPosterHeightTv;

    @PListField("table_row_widescreen_height_tv")
    private Float tableRowWideScreenHeightTv;

    @PListField("section_pager_title_min_columns")
    private Integer sectionPagerTitleMinColumns;

    @PListField("filter_cell_height")
    private Float filterCellHeight;

    @PListField("filter_cell_height_tablet")
    private Float filterCelHeightTablet;

    @PListField("section_column_layout_spacing")
    private Float sectionColumnLayoutSpacing;

    @PListField("feature_button_ratio")
    private Float featureButtonRatio;

    @PListField("user_image_percent_radius")
    private Float userImagePercentRadius;

    @PListField("content_detail_view_all_border_enabled")
    private Boolean contentDetailViewAllBorderEnabled;

    @PListField("content_detail_as_view_all_enabled")
    private Boolean contentDetailsAsViewAllEnabled;

    @PListField("video_show_pause_overlay_on_load")
    private Boolean videoShowPauseOverlayOnLoad;

    @PListField("video_detailed_pause_overlay_enabled")
    private Boolean videoDetailedPauseOverlayEnabled;

    @PListField("cues_help_overlay_show_count")
    private Integer cuesHelpOverlayShowCount;

    @PListField("landscape_header_height_factor")
    private Float landscapeHeaderHeightFactor;

    @PListField("gamification_state_overlay_enabled")
    private Boolean gamificationStateOverlayEnabled;

    @PListField("feed_cell_package_details_color")
    private String feedCellPackageDetailsColor;

    @PListField("feed_cell_package_details_font_color")
    private String feedCellPackageDetailsFontColor;

    @PListField("enable_quick_post")
    private Boolean enableQuickPost;

    @PListField("slider_title_overlay_enabled")
    private Boolean sliderTitleOverlayEnabled;

    @PListField("slider_title_overlay_color")
    private String sliderTitleOverlayColor;

    @PListField("post_reactions_bar_enabled")
    private Boolean postReactionsBarEnabled;

    @PListField("section_header_shadow_disabled")
    private Boolean sectionHeaderShadowDisabled;

    @PListField("section_header_shadow_color")
    private String sectionHeaderShadowColor;

    /**
     * Stored as Float, so an items-per-row count may be fractional, such as 2.5. The per-row
     * getters choose among the phone, tablet and TV fields by device and orientation.
     */
    @PListField("collection_items_per_row_poster")
    private Float collectionItemsPerRowPoster;

    @PListField("collection_items_per_row_square")
    private Float collectionItemsPerRowSquare;

    @PListField("collection_items_per_row_standard")
    private Float collectionItemsPerRowStandard;

    @PListField("collection_items_per_row_widescreen")
    private Float collectionItemsPerRowWidescreen;

    @PListField("collection_items_per_row_poster_tablet")
    private Float collectionItemsPerRowPosterTablet;

    @PListField("collection_items_per_row_square_tablet")
    private Float collectionItemsPerRowSquareTablet;

    @PListField("collection_items_per_row_standard_tablet")
    private Float collectionItemsPerRowStandardTablet;

    @PListField("collection_items_per_row_widescreen_tablet")
    private Float collectionItemsPerRowWidescreenTablet;

    @PListField("collection_items_per_row_widescreen_tv")
    private Float collectionItemsPerRowWidescreenTv;

    @PListField("collection_items_per_row_square_tv")
    private Float collectionItemsPerRowSquareTv;

    @PListField("collection_items_per_row_standard_tv")
    private Float collectionItemsPerRowStandardTv;

    @PListField("collection_items_per_row_poster_tv")
    private Float collectionItemsPerRowPosterTv;

    @PListField("collection_cell_details_enabled")
    private Boolean collectionCellDetailsEnabled;

    @PListField("collection_margin")
    private Float collectionMargin;

    @PListField("banner_height")
    private Float bannerHeight;

    @PListField("pager_header_arrows_enabled")
    private Boolean pagerHeaderArrowEnabled;

    @PListField("pager_header_color")
    private String pagerHeaderColor;

    @PListField("pager_header_highlight_bar_enabled")
    private Boolean pagerHeaderHighlightBarEnabled;

    @PListField("pager_header_background_color")
    private String pagerHeaderBackgroundColor;

    @PListField("pager_header_divider_color")
    private String pagerHeaderDividerColor;

    @PListField("pager_header_shadow_color")
    private String pagerHeaderShadowColor;

    @PListField("pager_header_divider_height")
    private Integer pagerHeaderDividerHeight;

    @PListField("pager_control_enabled")
    private Boolean pagerControlEnabled;

    @PListField("pager_force_uppercase_titles")
    private Boolean pagerForceUppercaseTitles;

    @PListField("pager_header_text_color")
    private String pagerHeaderTextColor;

    @PListField("pager_header_dimmed_text_color")
    private String pagerHeaderDimmedTextColor;

    @PListField("buffering_indicator_enabled")
    private Boolean bufferingIndicatorEnabled;

    @PListField("video_pause_overlay_background_color")
    private String videoPauseOverlayBackgroundColor;

    @PListField("empty_controller_indicator_color")
    private String emptyControllerIndicatorColor;

    @PListField("banner_enabled")
    private Boolean bannerEnabled;

    @PListField("banner_gradient_enabled")
    private Boolean bannerGradientEnabled;

    @PListField("banner_logo_height")
    private Integer bannerLogoHeight;

    @PListField("search_bar_background_color")
    private String searchBarBackgroundColor;

    @PListField("focus_border_thickness")
    private Float focusBorderThickness;

    @PListField("focus_border_color")
    private String focusBorderColor;

    @PListField("post_status_attribute_color")
    private String postStatusAttributeColor;

    @PListField("feed_cell_package_details_text_color")
    private String feedCellPackageDetailsTextColor;

    @PListField("show_playlist_overlay")
    private Boolean showPlaylistOverlay;

    @PListField("leaderboard_show_level")
    private Boolean leaderboardShowLevel;

    @PListField("leaderboard_show_rank")
    private Boolean leaderboardShowRank;

    @PListField("show_ad_count")
    private Boolean showAdCount;

    @PListField("show_userlist_overlay")
    private Boolean showUserlistOverlay;

    @PListField("show_results_poll_state_overlay")
    private Boolean showResultsPollStateOverlay;

    @PListField("post_background_color")
    private String postBackgroundColor;

    @PListField("product_text_color")
    private String productTextColor;

    @PListField("content_header_background_color")
    private String contentHeaderBackgroundColor;

    /**
     * Serializes the object with a new Gson instance. Gson's defaults leave out null and static
     * fields, so settings that were never supplied do not appear in the string.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getAppPrimaryFont() {
        return appPrimaryFont;
    }

    public String getAppPrimaryFontSize() {
        return appPrimaryFontSize;
    }

    public String getAppPrimaryFontColor() {
        return appPrimaryFontColor;
    }

    public String getAppPrimaryItalicFont() {
        return appPrimaryItalicFont;
    }

    public String getAppSecondaryFont() {
        return appSecondaryFont;
    }

    public String getAppSecondaryFontColor() {
        return appSecondaryFontColor;
    }

    public String getAppSecondaryFontSize() {
        return appSecondaryFontSize;
    }

    public String getAppSecondaryItalicFont() {
        return appSecondaryItalicFont;
    }

    public String getAppErrorFont() {
        return appErrorFont;
    }

    public String getAppErrorFontSize() {
        return appErrorFontSize;
    }

    public String getAppErrorFontColor() {
        return appErrorFontColor;
    }

    public String getAppBannerFont() {
        return appBannerFont;
    }

    public String getAppBannerDetailsFont() {
        return appBannerDetailsFont;
    }

    public String getAppBannerFontColor() {
        return appBannerFontColor;
    }

    public String getAppBannerFontSize() {
        return appBannerFontSize;
    }

    public String getAppPagerTitleFontSize() {
        return appPagerTitleFontSize;
    }

    /**
     * Falls back to the primary font only when the menu cell font is null. An empty string is not
     * treated as unset and is returned as it is.
     */
    public String getMenuCellFont() {
        return menuCellFont != null ? menuCellFont : appPrimaryFont;
    }

    public String getMenuCellFontSize() {
        return menuCellFontSize;
    }

    public String getMenuCellTextColor() {
        return menuCellTextColor;
    }

    public String getNavTitleColor() {
        return navTitleColor;
    }

    public String getNavTitleFont() {
        return navTitleFont;
    }

    public String getNavTitleFontSize() {
        return navTitleFontSize;
    }

    public String getMenuTitleFontSize() {
        return menuTitleFontSize;
    }

    /**
     * Returns the unparsed string, which may be null. A caller that needs an int color with a
     * default should use getHomeRowTitleColor, which reads the same field.
     */
    public String getHomeRowTitleFontColor() {
        return homeRowTitleColor;
    }

    public String getHomeRowTitleFont() {
        return homeRowTitleFont;
    }

    public String getHomeRowTitleFontSize() {
        return homeRowTitleFontSize;
    }

    public String getOverlayTextFont() {
        return overlayTextFont;
    }

    public String getOverlayTextFontSize() {
        return overlayTextFontSize;
    }

    public String getOverlayTextFontColor() {
        return overlayTextFontColor;
    }

    public String getInlineTextFont() {
        return inlineTextFont;
    }

    public String getInlineTextFontColor() {
        return inlineTextFontColor;
    }

    public String getInlineTextFontSize() {
        return inlineTextFontSize;
    }

    public String getSectionHeaderFont() {
        return sectionHeaderFont;
    }

    public String getSectionHeaderFontSize() {
        return sectionHeaderFontSize;
    }

    public String getSectionHeaderFontColor() {
        return sectionHeaderFontColor;
    }

    /**
     * On TV, a background given as a resource name is replaced by its "_tvos" variant when that
     * drawable exists in this package. Resources.getIdentifier returns 0 for a missing resource,
     * which keeps the plain name. Example: "bg_home" becomes "bg_home_tvos" only if such a
     * drawable is packaged. A non-TV device, a null context, a '#' color or a null field all
     * return appBackground unchanged, possibly null.
     */
    public String getAppBackground(Context context) {
        // The checks are ordered so the resource lookup runs last. getResources is never reached
        // with a null context, and a null name never turns into the lookup string "null_tvos".
        if (Common.isTV()
                && context != null
                && appBackground != null
                && !appBackground.contains("#")
                && context.getResources().getIdentifier(appBackground + "_tvos", "drawable", context.getPackageName()) != 0) {
            return appBackground + "_tvos";
        }
        return appBackground;
    }

    /**
     * Parses appColor on every call. Several other getters use this result as their fallback, so
     * app_color also decides the menu indicator, nav stripe, post status and message option colors
     * when those keys are absent.
     */
    public int getAppColor() {
        return Utils.parseColor(appColor);
    }

    /**
     * The && stops before unboxing when the field is null, so an absent key gives false instead of
     * a NullPointerException. Most flag getters below follow this pattern.
     */
    public boolean getAppVaryStripeColor() { return appVaryStripeColor != null && appVaryStripeColor; }

    /**
     * The same null-as-false rule, written as a ternary with an explicit booleanValue call.
     */
    public boolean getAppVarySchemeColor() {
        return appVarySchemeColor != null ? appVarySchemeColor.booleanValue() : false;
    }

    public boolean getTabHideTitle() {
        return tabHideTitle != null ? tabHideTitle : false;
    }

    /**
     * Converts only a configured height. An unset one gives 0 directly rather than a converted
     * default.
     */
    public int getTabHeightPx() {
        return tabHeight != null ? Utils.convertDpToPixels(tabHeight) : 0;
    }

    /**
     * Calls the two-argument Utils.parseColor with 0XAA000000 as the second value, which is black
     * at alpha 0xAA (170 of 255). getInlineTextBackgroundColor passes the same constant.
     */
    public int getOverlayTextBackgroundColor() {
        return Utils.parseColor(overlayTextBackgroundColor, 0XAA000000);
    }

    public int getInlineTextBackgroundColor() {
        return Utils.parseColor(inlineTextBackgroundColor, 0XAA000000);
    }

    public boolean isTabUseOverlay() {
        return tabUseOverlay != null && tabUseOverlay;
    }

    public boolean isTabStripeEnabled() {
        return tabStripeEnabled != null && tabStripeEnabled;
    }

    public String getTabBackground() {
        return tabBackground;
    }

    public int getTabTint() {
        return Utils.parseColor(tabTint);
    }

    public int getNavBackgroundHeightPx() {
        return navBackgroundHeight != null ? Utils.convertDpToPixels(navBackgroundHeight) : 0;
    }

    public String getNavBackground() {
        return navBackground;
    }

    public int getNavTint() {
        return Utils.parseColor(navTint);
    }

    /**
     * Null is treated as false through the ternary; a configured value is unboxed as it is.
     */
    public boolean isNavStripeEnabled() {
        return navStripeEnabled != null ? navStripeEnabled : false;
    }

    public int getMenuRowHeightPx() {
        return menuRowHeight != null ? Utils.convertDpToPixels(menuRowHeight) : 0;
    }

    public int getMenuAccountRowHeightPx() {
        return menuAccountRowHeight != null ? Utils.convertDpToPixels(menuAccountRowHeight) : 0;
    }

    public int getMenuSectionDividerColor() {
        return Utils.parseColor(menuSectionDividerColor);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either case gives black at alpha 0x88
     * (136 of 255). getPagerHeaderColor uses the same default, and getStatsBackgroundColor uses
     * this result as its own fallback.
     */
    public int getMenuBackgroundColor() {
        return TextUtils.isEmpty(menuBackgroundColor) ? 0X88000000 : Utils.parseColor(menuBackgroundColor);
    }

    public int getMenuCellBackgroundColor() {
        return Utils.parseColor(menuCellBackgroundColor);
    }

    public int getMenuWidthPx() {
        return menuWidth != null ? Utils.convertDpToPixels(menuWidth) : 0;
    }

    public int getMenuSectionTitleColor() {
        return Utils.parseColor(menuSectionTitleColor);
    }

    /**
     * Null is read as false, so the menu shows no section icons unless the key is explicitly true.
     */
    public boolean getMenuSectionIconsEnabled() {
        return menuSectionIconsEnabled != null ? menuSectionIconsEnabled : false;
    }

    public int getSplitViewMasterWidthPx() {
        return splitViewMasterWidth != null ? Utils.convertDpToPixels(splitViewMasterWidth) : 0;
    }

    public int getSplitViewDetailWidthPx() {
        return splitViewDetailWidth != null ? Utils.convertDpToPixels(splitViewDetailWidth) : 0;
    }

    public int getDividerHeightPx() {
        return dividerHeight != null ? Utils.convertDpToPixels(dividerHeight) : 0;
    }

    public int getButtonEnabledUpperGradient() {
        return Utils.parseColor(buttonEnabledUpperGradient);
    }

    public int getButtonEnabledLowerGradient() {
        return Utils.parseColor(buttonEnabledLowerGradient);
    }

    public int getButtonDisabledUpperGradient() {
        return Utils.parseColor(buttonDisabledUpperGradient);
    }

    public int getButtonDisabledLowerGradient() {
        return Utils.parseColor(buttonDisabledLowerGradient);
    }

    /**
     * Returns the raw configured integer without pixel conversion, and 0 when unset. The slider
     * and character thumb widths below behave the same way.
     */
    public int getContentThumbWidth() {
        return contentThumbWidth != null ? contentThumbWidth : 0;
    }

    public int getContentThumbSliderWidth() {
        return contentThumbSliderWidth != null ? contentThumbSliderWidth : 0;
    }

    public int getCharacterThumbWidth() {
        return characterThumbWidth != null ? characterThumbWidth : 0;
    }

    /**
     * Converts only when the text is non-empty and contains digits only. "48" converts 48, while
     * "48.5", "-4" or "" give 0. The emptiness check has to come first: TextUtils.isDigitsOnly
     * returns true for "" and would throw on null, and Integer.parseInt("") throws
     * NumberFormatException.
     */
    public int getAvatarThumbWidthPx() {
        return !TextUtils.isEmpty(avatarThumbWidth) && TextUtils.isDigitsOnly(avatarThumbWidth) ? Utils.convertDpToPixels(Integer.parseInt(avatarThumbWidth)) : 0;
    }

    public int getSliderWidthTabletPx() {
        return sliderWidthTablet != null ? Utils.convertDpToPixels(sliderWidthTablet) : 0;
    }

    public boolean isDownloadsIconEnabled() {
        return downloadsIconEnabled != null && downloadsIconEnabled;
    }

    public int getMenuSectionDividerHeightPx() {
        return menuSectionDividerHeight != null ? Utils.convertDpToPixels(menuSectionDividerHeight) : 0;
    }

    /**
     * A TV always gets square corners, whatever round_corners says. On other devices a null value
     * counts as false.
     */
    public boolean isRoundCorners() {
        return !Common.isTV() && roundCorners != null && roundCorners;
    }

    /**
     * Returns the raw ratio, or 0 when the key is absent; callers dividing by it need to handle 0.
     */
    public float getFeatureButtonRatio() {
        return featureButtonRatio != null ? featureButtonRatio : 0;
    }

    public int getAppSecondaryColor() {
        return Utils.parseColor(appSecondaryColor);
    }

    /**
     * Only null triggers the fallback, which passes white through Utils.adjustAlpha with factor
     * 0.75; an empty string still goes to Utils.parseColor. getAppGradientColor2 follows the same
     * rule with factor 0.5.
     */
    public int getAppGradientColor1() {
        return appGradientColor1 != null ? Utils.parseColor(appGradientColor1) : Utils.adjustAlpha(Color.WHITE, 0.75f);
    }

    public int getAppGradientColor2() {
        return appGradientColor2 != null ? Utils.parseColor(appGradientColor2) : Utils.adjustAlpha(Color.WHITE, 0.5f);
    }

    public int getContentThumbRadius() {
        return contentThumbRadius != null ? contentThumbRadius : 0;
    }

    public int getContentThumbSliderRadius() {
        return contentThumbSliderRadius != null ? contentThumbSliderRadius : 0;
    }

    /**
     * Never returns an empty Optional: a configured height is wrapped, and an unset one yields 7.
     * getSectionHeaderLogoHeight uses the same default of 7 as a plain int.
     */
    public Optional<Integer> getBannerLogoHeight() {

        return bannerLogoHeight != null ? Optional.ofNullable(bannerLogoHeight).map(Integer::new) : Optional.of(7);
    }

    public boolean isContentBorderEnabled() {
        return contentBorderEnabled != null && contentBorderEnabled;
    }

    /**
     * A configured thickness is converted through Utils.convertDpToPixels. Without the key the
     * result is 0, so a border enabled by isContentBorderEnabled would have no width.
     */
    public int getContentBorderThicknessPx() {
        return contentBorderThickness != null ? Utils.convertDpToPixels(contentBorderThickness) : 0;
    }

    public int getContentBorderColor() {
        return Utils.parseColor(contentBorderColor);
    }

    /**
     * An unset margin gives 1, a plain value that is not passed through conversion, unlike the 0
     * default of most Px getters. getPostSpacingPx and getSectionTitleMargin both fall back to
     * this result.
     */
    public int getEdgeMarginPx() {
        return edgeMargin != null ? Utils.convertDpToPixels(edgeMargin) : 1;
    }

    public float getSectionTitleInset() {
        return sectionTitleInset != null ? sectionTitleInset : 0;
    }

    /**
     * Returns the raw string, possibly null. getTextColor parses the same field, and its result is
     * the base for the default home item details, post background, feed package details, pager
     * header text and empty indicator colors.
     */
    public String getTextColorString() {
        return textColor;
    }

    public int getTextColor() {
        return Utils.parseColor(textColor);
    }

    /**
     * Falls back to textColor only when assetsTextColor is null. getAssetsTextColor then parses
     * whichever string was chosen.
     */
    public String getAssetsTextColorString() {
        return assetsTextColor != null ? assetsTextColor : textColor;
    }

    public int getAssetsTextColor() {
        return Utils.parseColor(getAssetsTextColorString());
    }

    public int getShadowColor() {
        return Utils.parseColor(shadowColor);
    }

    public int getShadowRadius() {
        return shadowRadius != null ? shadowRadius : 0;
    }

    public float getShadowOpacity() {
        return shadowOpacity != null ? shadowOpacity : 0;
    }

    public int getTableRowWideScreenHeightPx() {
        return tableRowWideScreenHeight != null ? Utils.convertDpToPixels(tableRowWideScreenHeight.floatValue()) : 0;
    }

    public int getTableRowWideScreenHeightTabletPx() {
        return tableRowWideScreenHeightTablet != null ? Utils.convertDpToPixels(tableRowWideScreenHeightTablet.floatValue()) : 0;
    }

    /**
     * TV heights come back as unconverted floats, with 0 for an unset key, so callers apply their
     * own units. Compare the Px variants above for phones and tablets.
     */
    public float getTableRowWideScreenHeightTv() {
        return tableRowWideScreenHeightTv != null ? tableRowWideScreenHeightTv.floatValue() : 0;
    }

    public float getTableRowMargin() {
        return tableRowMargin != null ? tableRowMargin.floatValue() : 0;
    }

    public int getTableRowSquareHeightPx() {
        return tableRowSquareHeight != null ? Utils.convertDpToPixels(tableRowSquareHeight) : 0;
    }

    public int getTableRowSquareHeightTabletPx() {
        return tableRowSquareHeightTablet != null ? Utils.convertDpToPixels(tableRowSquareHeightTablet) : 0;
    }

    public float getTableRowSquareHeightTv() {
        return tableRowSquareHeightTv != null ? tableRowSquareHeightTv : 0;
    }

    public int getTableRowPosterHeightPx() {
        return tableRowPosterHeight != null ? Utils.convertDpToPixels(tableRowPosterHeight) : 0;
    }

    public int getTableRowPosterHeightTabletPx() {
        return tableRowPosterHeightTablet != null ? Utils.convertDpToPixels(tableRowPosterHeightTablet) : 0;
    }

    /**
     * Only the TV poster height gets TV_TABLE_HEIGHT_PADDING added: a configured 200 gives 203.0,
     * while an unset key still gives 0 with no padding. The int constant is promoted to float in
     * the sum.
     */
    public float getTableRowPosterHeightTv() {
        return tableRowPosterHeightTv != null ? tableRowPosterHeightTv + TV_TABLE_HEIGHT_PADDING: 0;
    }

    public int getTableRowStandardHeightPx() {
        return tableRowStandardHeight != null ? Utils.convertDpToPixels(tableRowStandardHeight) : 0;
    }

    public int getTableRowStandardHeightTabletPx() {
        return tableRowStandardHeightTablet != null ? Utils.convertDpToPixels(tableRowStandardHeightTablet) : 0;
    }

    public float getTableRowStandardHeightTv() {
        return tableRowStandardHeightTv != null ? tableRowStandardHeightTv.floatValue() : 0;
    }

    public int getFilterCellHeightPx() {
        return filterCellHeight != null ? Utils.convertDpToPixels(filterCellHeight) : 0;
    }

    /**
     * The method name keeps the field's spelling with a single "l", so searches for "Cell" will
     * not find it.
     */
    public int getFilterCelHeightTabletPx() {
        return filterCelHeightTablet != null ? Utils.convertDpToPixels(filterCelHeightTablet) : 0;
    }

    public int getLowerButtonBarInsetPx() {
        return lowerButtonBarInset != null ? Utils.convertDpToPixels(lowerButtonBarInset) : 0;
    }

    public int getTabBackExtensionPx() {
        return tabBackExtension != null ? Utils.convertDpToPixels(tabBackExtension) : 0;
    }

    public int getTabBackExtensionTabletPx() {
        return tabBackExtensionTablet != null ? Utils.convertDpToPixels(tabBackExtensionTablet) : 0;
    }

    public int getFormRowTextHeightPx() {
        return formRowTextHeight == null ? 0 : Utils.convertDpToPixels(formRowTextHeight);
    }

    public int getFormRowFieldHeightPx() {
        return formRowFieldHeight == null ? 0 : Utils.convertDpToPixels(formRowFieldHeight);
    }

    public int getFormRowButtonHeightPx() {
        return formRowButtonHeight == null ? 0 : Utils.convertDpToPixels(formRowButtonHeight);
    }

    public int getFormRowTextViewHeightPx() {
        return formRowTextViewHeight == null ? 0 : Utils.convertDpToPixels(formRowTextViewHeight);
    }

    public String getNavTitleAlignment() {
        return navTitleAlignment;
    }

    public String getNavLogoAlignment() {
        return navLogoAlignment;
    }

    public boolean isLoginIconEnabled() {
        return loginIconEnabled != null && loginIconEnabled;
    }

    public boolean isSliderTitleOverlayEnabled() {
        return sliderTitleOverlayEnabled != null && sliderTitleOverlayEnabled;
    }

    public int getSliderTitleOverlayColor() {
        return Utils.parseColor(sliderTitleOverlayColor);
    }

    public boolean isAssetsShowDetails() {
        return assetsShowDetails != null && assetsShowDetails;
    }

    public boolean isNewsTypeIconEnabled() {
        return newsTypeIconEnabled != null && newsTypeIconEnabled;
    }

    public float getSliderAsTableScaleFactor() {
        return sliderAsTableScaleFactor != null ? sliderAsTableScaleFactor.floatValue() : 0;
    }

    /**
     * Returns the raw string, unlike getTvFooterColor, which parses its field to an int. Callers
     * must parse this one themselves.
     */
    public String getTvHeaderColor() {
        return tvHeaderColor;
    }

    public int getTvFooterColor() {
        return Utils.parseColor(tvFooterColor);
    }

    public int getTvHeaderDividerColor() {
        return Utils.parseColor(tvHeaderDividerColor);
    }

    public int getTVFooterDividerColor() {
        return Utils.parseColor(tvFooterDividerColor);
    }

    public int getTvFooterHeightPx() {
        return tvFooterHeight != null ? Utils.convertDpToPixels(tvFooterHeight) : 0;
    }

    public int getTvAssetsFooterHeightPx() {
        return tvAssetsFooterHeight != null ? Utils.convertDpToPixels(tvAssetsFooterHeight) : 0;
    }

    public int getTVProfileOverlayWidthPx() {
        return tvProfileOverlayWidth != null ? Utils.convertDpToPixels(tvProfileOverlayWidth) : 0;
    }

    public boolean isForceWideScreenAssetsThumbnails() {
        return forceWideScreenAssetsThumbnails != null && forceWideScreenAssetsThumbnails;
    }

    public boolean isDisableAssetsStripes() {
        return disableAssetsStripes != null && disableAssetsStripes;
    }

    public boolean isTvDarkBlurEnabled() {
        return tvDarkBlurEnabled != null && tvDarkBlurEnabled;
    }

    public boolean isDisableWaterMark() {
        return disableWaterMark != null && disableWaterMark;
    }

    public int getTVHeaderTopMarginPx() {
        return tvHeaderTopMargin != null ? Utils.convertDpToPixels(tvHeaderTopMargin) : 0;
    }

    /**
     * Returned as a raw float with no conversion, unlike getTVHeaderTopMarginPx just above.
     */
    public float getTVHeaderHeight() {
        return tvHeaderHeight != null ? tvHeaderHeight.floatValue() : 0;
    }

    public int getRowTitleMarginPx() {
        return rowTitleMargin != null ? Utils.convertDpToPixels(rowTitleMargin) : 0;
    }

    public int getMenuAccountCellBackGroundColor() {
        return Utils.parseColor(menuAccountCellBackGroundColor);
    }

    /**
     * Declared as float, but the converted value comes from Utils.convertDpToPixels and is
     * widened. The unset case returns float 0.
     */
    public float getShadowOffsetPx() {
        return shadowOffset == null ? 0 : Utils.convertDpToPixels(shadowOffset);
    }

    public boolean isAssetUseLightStyle() {
        return assetUseLightStyle != null && assetUseLightStyle;
    }

    public int getAssetsGroupBackgroundColor() {
        return Utils.parseColor(assetsGroupBackgroundColor);
    }

    public int getTextColorLightStyle() {
        return Utils.parseColor(textColorLightStyle);
    }

    public int getAssetsBackgroundColor() {
        return Utils.parseColor(assetsBackgroundColor);
    }

    public int getAssetsHeaderColor() {
        return Utils.parseColor(assetsHeaderColor);
    }

    public boolean isDisableFeatureNextPrevious() {
        return disableFeatureNextPrevious != null && disableFeatureNextPrevious;
    }

    public boolean isShowSeasonEpisodeNum() {
        return showSeasonEpisodeNum != null && showSeasonEpisodeNum;
    }

    public boolean isGeneralShowDetails() {
        return generalShowDetails != null && generalShowDetails;
    }

    public boolean isGeneralShowMinimalDetails() {
        return generalShowMinimalDetails != null && generalShowMinimalDetails;
    }

    public boolean isItalicContentFontsEnabled() {
        return italicContentFontsEnabled != null && italicContentFontsEnabled;
    }

    public boolean isButtonTextShadowEnabled() {
        return buttonTextShadowEnabled != null && buttonTextShadowEnabled;
    }

    public float getElementsCornerRadiusRatio() {
        return elementsCornerRadiusRatio != null ? elementsCornerRadiusRatio : 0;
    }

    public boolean isDisableContentImageShadows() {
        return disableContentImageShadows != null && disableContentImageShadows;
    }

    public boolean isForceUppercaseRowTitles() {
        return forceUppercaseRowTitles != null && forceUppercaseRowTitles;
    }

    public boolean isContentDetailsDisableProgressBar() {
        return contentDetailsDisableProgressBar != null && contentDetailsDisableProgressBar;
    }

    public boolean isContentDetailsDisableSubtitle() {
        return contentDetailsDisableSubtitle != null && contentDetailsDisableSubtitle;
    }

    public boolean isVideoSmallBackButtonEnabled() {
        return videoSmallBackButtonEnabled != null && videoSmallBackButtonEnabled;
    }

    /**
     * Java evaluates the argument to orElse before the call, so getAppColor() and its
     * Utils.parseColor(appColor) run even when menuIndicatorColor is set. The same eager
     * evaluation applies to the other orElse fallbacks below.
     */
    public int getMenuIndicatorColor() {
       return Optional.ofNullable(menuIndicatorColor).map(Utils::parseColor).orElse(getAppColor());
    }

    public float getFocusBorderThickness() {
        return focusBorderThickness != null ? focusBorderThickness : 0;
    }

    public int getFocusBorderColor() {
        return Utils.parseColor(focusBorderColor);
    }

    /**
     * A null key falls back to the parsed text color. An empty string is not treated as unset and
     * goes to Utils.parseColor.
     */
    public int getHomeItemDetailsColor() {
        return homeItemDetailsColor != null ? Utils.parseColor(homeItemDetailsColor) : getTextColor();
    }

    public boolean getSearchDisableStaticBack() {
        return searchDisableStaticBack != null && searchDisableStaticBack;
    }

    public int getNavControllerBackgroundColor() {
        return Utils.parseColor(navControllerBackgroundColor);
    }

    public boolean isShowPlaylistOverlay() {
        return showPlaylistOverlay != null && showPlaylistOverlay;
    }

    public boolean isShowAdCount() {
        return showAdCount != null && showAdCount;
    }

    /**
     * The order of checks matters. A positive Common.DEBUG_BANNER forces true before any setting
     * is read. Then an unset key or a non-TV device gives false. Finally, if the constants exist
     * and report a linear country override, the banner is off; otherwise bannerEnabled is
     * returned. Example: on TV with banner_enabled true and the override on, the result is false.
     */
    public boolean isBannerEnabled() {
        if (Common.DEBUG_BANNER > 0) return true;
        if (bannerEnabled == null || !Common.isTV()) return false;

        // The null check guards the Optional itself before map is called. The ternary binds
        // loosest, so the whole && expression chooses between false and bannerEnabled, which is
        // known to be non-null at this point.
        return ConfigurationManager.getConstants() != null && ConfigurationManager.getConstants()
                .map(Constants::isLinearCountryOverrideEnabled)
                .orElse(false) ? false : bannerEnabled;
    }

    /**
     * Uses the same debug and override gates as isBannerEnabled but without the TV check. A phone
     * with banner_gradient_enabled true therefore returns true unless the override is on.
     */
    public boolean isBannerGradientEnabled() {
        if (Common.DEBUG_BANNER > 0) return true;
        if (bannerGradientEnabled == null) return false;

        return ConfigurationManager.getConstants() != null && ConfigurationManager.getConstants()
                .map(Constants::isLinearCountryOverrideEnabled)
                .orElse(false) ? false : bannerGradientEnabled;
    }

    /**
     * While the debug switch is positive, its own value becomes the height: a DEBUG_BANNER of 120
     * gives 120.0 regardless of banner_height. Otherwise an unset height gives 0.
     */
    public float getBannerHeight() {
        return Common.DEBUG_BANNER > 0
                ? Common.DEBUG_BANNER : (bannerHeight != null ? bannerHeight : 0);
    }

    /**
     * Gives 0 whenever the debug switch is positive or the key is unset. Only in the remaining
     * case is the configured color parsed.
     */
    public int getBannerBackgroundColor() {
        return Common.DEBUG_BANNER <= 0 && bannerBackgroundColor != null ? Utils.parseColor(bannerBackgroundColor) : 0;
    }

    /**
     * Without post_background_color, uses the text color passed through Utils.adjustAlpha with
     * factor 0.1. As with every orElse here, that fallback is computed even when the key is set.
     */
    public int getPostBackgroundColor() {
        return Optional.ofNullable(postBackgroundColor).map(Utils::parseColor)
                .orElse(Utils.adjustAlpha(getTextColor(), 0.1f));
    }

    /**
     * A configured spacing is converted through Utils.convertDpToPixels. An unset one falls back
     * to getEdgeMarginPx, which itself defaults to 1.
     */
    public int getPostSpacingPx() {
        return Optional.ofNullable(postSpacing).map(Utils::convertDpToPixels).orElse(getEdgeMarginPx());
    }

    /**
     * Defaults to 50 when the key is absent. The value is returned as configured, with no range
     * check.
     */
    public float getUserImagePercentRadius() {
        return userImagePercentRadius != null ? userImagePercentRadius : 50;
    }

    /**
     * Unlike most flags, an absent key means enabled; only an explicit false turns the reactions
     * bar off.
     */
    public boolean isPostReactionsBarEnabled() {
        return postReactionsBarEnabled != null ? postReactionsBarEnabled : true;
    }

    /**
     * Both branches apply the same 0.1 factor: the unset case to the parsed text color through
     * adjustAlpha, and the set case to the configured string through Utils.parseColorWithAlpha.
     */
    public int getFeedCellPackageDetailsColor() {
        return feedCellPackageDetailsColor == null ?
                Utils.adjustAlpha(getTextColor(), 0.1f) :
                Utils.parseColorWithAlpha(feedCellPackageDetailsColor, 0.1f);
    }

    public int getFeedCellPackageDetailsFontColor() {
        // Falls back to the text color when the key is absent. That fallback is parsed even when
        // the key is present, because orElse receives an already evaluated value.
        return Optional.ofNullable(feedCellPackageDetailsFontColor).map(Utils::parseColor).orElse(getTextColor());
    }

    /**
     * Common.DEBUG_COLUMN forces the arrows on at any value above 0, but forces the pager control
     * only above 1. At 1, the arrows are on while the control still follows pager_control_enabled.
     */
    public boolean isPagerHeaderArrowEnabled() {
        return Common.DEBUG_COLUMN > 0 || (pagerHeaderArrowEnabled != null && pagerHeaderArrowEnabled);
    }

    public boolean isPagerControlEnabled() {
        return Common.DEBUG_COLUMN > 1 || (pagerControlEnabled != null && pagerControlEnabled);
    }

    /**
     * Null or empty gives black at alpha 0x88, the same default as getMenuBackgroundColor.
     */
    public int getPagerHeaderColor() {
        return TextUtils.isEmpty(pagerHeaderColor) ? 0X88000000 : Utils.parseColor(pagerHeaderColor);
    }

    /**
     * Falls back to the app color when the key is absent. Because orElse is eager, getAppColor
     * runs on every call.
     */
    public int getPostStatusAttributeColor() {
        return Optional.ofNullable(postStatusAttributeColor).map(Utils::parseColor).orElse(getAppColor());
    }

    public int getCategorySpacing() {
        return categorySpacing != null ? categorySpacing : 0;
    }

    public boolean isCategoryColorStripeEnabled() {
        // An absent key means enabled, as with the post reactions bar; only an explicit false
        // disables the stripe.
        return categoryColorStripeEnabled != null ? categoryColorStripeEnabled : true;
    }

    /**
     * Null or empty falls back to the app color, so the stripe matches app_color unless
     * nav_stripe_color is given.
     */
    public int getNavStripeColor() {
        return TextUtils.isEmpty(navStripeColor) ? getAppColor() : Utils.parseColor(navStripeColor);
    }

    public int getNavStripeHeightPx() {
        // A configured height is converted; an unset one uses getDividerHeightPx, which is itself
        // 0 when divider_height is also absent.
        return Optional.ofNullable(navStripeHeight).map(Utils::convertDpToPixels).orElse(getDividerHeightPx());
    }

    public boolean isEnableQuickPost() {
        return enableQuickPost != null && enableQuickPost;
    }

    /**
     * Chooses by device first: on TV only the _tv field is read; otherwise landscape orientation
     * selects the tablet field and portrait the phone field. There is no fallback between them, so
     * in landscape with only collection_items_per_row_poster set the result is 0. The nested
     * ternaries group right to left, and each Float unboxes to float alongside the int 0.
     */
    public float getCollectionItemsPerRowPoster() {
        return Common.isTV()
                ? collectionItemsPerRowPosterTv != null ? collectionItemsPerRowPosterTv : 0
                : Common.isLandscapeOrientation()
                ? collectionItemsPerRowPosterTablet != null ? collectionItemsPerRowPosterTablet : 0
                : (collectionItemsPerRowPoster != null ? collectionItemsPerRowPoster : 0);
    }

    /**
     * Same selection as getCollectionItemsPerRowPoster, applied to the standard item fields.
     */
    public float getCollectionItemsPerRowStandard() {
        return Common.isTV()
                ? collectionItemsPerRowStandardTv != null ? collectionItemsPerRowStandardTv : 0
                : Common.isLandscapeOrientation()
                ? collectionItemsPerRowStandardTablet != null ? collectionItemsPerRowStandardTablet : 0
                : (collectionItemsPerRowStandard != null ? collectionItemsPerRowStandard : 0);
    }

    /**
     * Same selection as getCollectionItemsPerRowPoster, applied to the square item fields.
     */
    public float getCollectionItemsPerRowSquare() {
        return Common.isTV()
                ? collectionItemsPerRowSquareTv != null ? collectionItemsPerRowSquareTv :  0
                : Common.isLandscapeOrientation()
                ? collectionItemsPerRowSquareTablet != null ? collectionItemsPerRowSquareTablet : 0
                : (collectionItemsPerRowSquare != null ? collectionItemsPerRowSquare : 0);

    }

    /**
     * Same selection as getCollectionItemsPerRowPoster, applied to the widescreen item fields.
     */
    public float getCollectionItemsPerRowWidescreen() {
        return Common.isTV()
                ? collectionItemsPerRowWidescreenTv != null ? collectionItemsPerRowWidescreenTv :  0
                : Common.isLandscapeOrientation()
                ? collectionItemsPerRowWidescreenTablet != null ? collectionItemsPerRowWidescreenTablet : 0
                : (collectionItemsPerRowWidescreen != null ? collectionItemsPerRowWidescreen : 0);

    }

    /**
     * A configured margin is converted; an unset one gives 0.
     */
    public int getCollectionMarginPx() {
        return collectionMargin != null ? Utils.convertDpToPixels(collectionMargin) : 0;
    }

    public int getPagerHeaderBackgroundColor() {
        return Utils.parseColor(pagerHeaderBackgroundColor);
    }

    public boolean isPagerForceUppercaseTitles() {
        return pagerForceUppercaseTitles != null && pagerForceUppercaseTitles;
    }

    /**
     * Uses the pager title size when present, otherwise the secondary font size. The chosen text
     * must be an integer string, because Integer.parseInt throws NumberFormatException for null or
     * for text such as "14.5". Example: "16" converts 16.
     */
    public int getAppPagerTitleFontSizePx() {
        // Only null selects the secondary size; an empty pager title size is kept and reaches
        // parseInt.
        String fontSize = appPagerTitleFontSize == null ? getAppSecondaryFontSize() : appPagerTitleFontSize;
        return Utils.convertDpToPixels(Integer.parseInt(fontSize));
    }

    public boolean isPagerHeaderHighlightBarEnabled() {
        return pagerHeaderHighlightBarEnabled !=  null && pagerHeaderHighlightBarEnabled;
    }

    public boolean isContentDetailViewAllBorderEnabled() {
        return contentDetailViewAllBorderEnabled != null && contentDetailViewAllBorderEnabled;
    }

    public boolean isContentDetailsAsViewAllEnabled() {
        return contentDetailsAsViewAllEnabled != null && contentDetailsAsViewAllEnabled;
    }

    public boolean playerHideControls() {
        return playerHideControls != null && playerHideControls;
    }

    /**
     * Null or empty text falls back to the secondary app color rather than the text color used by
     * the other feed cell getters.
     */
    public int getFeedCellPackageDetailsTextColor() {
        return TextUtils.isEmpty(feedCellPackageDetailsTextColor) ?
                getAppSecondaryColor() : Utils.parseColor(feedCellPackageDetailsTextColor);
    }

    /**
     * Null or empty falls back to the full text color; the dimmed variant below uses the same base
     * at reduced alpha.
     */
    public int getPagerHeaderTextColor() {
        return TextUtils.isEmpty(pagerHeaderTextColor) ? getTextColor() : Utils.parseColor(pagerHeaderTextColor);
    }

    /**
     * The default is the text color passed through Utils.adjustAlpha with factor 0.5, so it
     * follows whatever text_color is configured.
     */
    public int getPagerHeaderDimmedTextColor() {
        return TextUtils.isEmpty(pagerHeaderDimmedTextColor) ?
                Utils.adjustAlpha(getTextColor(), 0.5f) : Utils.parseColor(pagerHeaderDimmedTextColor);
    }

    /**
     * Null or empty gives 0 without calling the parser.
     */
    public int getPagerHeaderDividerColor() {
        return TextUtils.isEmpty(pagerHeaderDividerColor) ? 0 : Utils.parseColor(pagerHeaderDividerColor);
    }

    /**
     * Returned as a raw int with no pixel conversion, and 0 when unset.
     */
    public int getPagerHeaderDividerHeight() {
        return pagerHeaderDividerHeight != null ? pagerHeaderDividerHeight : 0;
    }

    public boolean disableFinishViewSuggestions() {
        return disableFinishViewSuggestions != null && disableFinishViewSuggestions;
    }

    public boolean showResultsPollStateOverlay() {
        return showResultsPollStateOverlay != null && showResultsPollStateOverlay;
    }

    /**
     * Converted through Utils.convertDpToPixels when set; an unset key gives 0.
     */
    public int getEmphasizedTextUnderlineThicknessPx() {
        return emphasizedTextUnderlineThickness == null ? 0 :
                Utils.convertDpToPixels(emphasizedTextUnderlineThickness);
    }

    public boolean isCollectionCellDetailsEnabled() {
        return collectionCellDetailsEnabled != null && collectionCellDetailsEnabled;
    }

    public boolean isGamificationStateOverlayEnabled() {
        return gamificationStateOverlayEnabled != null && gamificationStateOverlayEnabled;
    }

    public int getPagerHeaderShadowColor() {
        return Utils.parseColor(pagerHeaderShadowColor);
    }

    /**
     * Parses the same field that getHomeRowTitleFontColor returns raw. A null key falls back to
     * the parsed text color.
     */
    public int getHomeRowTitleColor() {
        return homeRowTitleColor != null ? Utils.parseColor(homeRowTitleColor) : getTextColor();
    }

    public boolean isMenuTitleEnabled() {
        return menuTitleEnabled != null && menuTitleEnabled;
    }

    public boolean isLeaderboardShowRank() {
        return leaderboardShowRank != null && leaderboardShowRank;
    }

    public boolean isLeaderboardShowLevel() {
        return leaderboardShowLevel != null && leaderboardShowLevel;
    }

    /**
     * Passes 0XFFFFFFFF, opaque white, as the second value to the two-argument Utils.parseColor.
     */
    public int getMessageHeaderBackgroundColor() {
        return Utils.parseColor(messageHeaderBackgroundColor, 0XFFFFFFFF);
    }

    /**
     * The second value is the app color passed through Utils.adjustAlpha with factor 0.6. Java
     * evaluates it before the call, so it is computed on every call.
     */
    public int getMessageOptionsBackgroundColor() {
        return Utils.parseColor(messageOptionsBackgroundColor,
                Utils.adjustAlpha(getAppColor(), 0.6f));
    }

    /**
     * Passes the result of getMenuBackgroundColor as the second value, which itself falls back to
     * black at alpha 0x88.
     */
    public int getStatsBackgroundColor() {
        return Utils.parseColor(statsBackgroundColor, getMenuBackgroundColor());
    }

    public boolean isStatsHeaderLevelNameDisabled() {
        return statsHeaderLevelNameDisabled != null && statsHeaderLevelNameDisabled;
    }

    public boolean isStatsHeaderProgressDetailsEnabled() {
        return statsHeaderProgressDetailsEnabled != null && statsHeaderProgressDetailsEnabled;
    }

    public int getContentHeaderBackgroundColor() {
        return Utils.parseColor(contentHeaderBackgroundColor);
    }

    /**
     * Passes the parsed text color as the second value, so it is computed on every call.
     */
    public int getEmptyControllerIndicatorColor() {
        return Utils.parseColor(emptyControllerIndicatorColor, this.getTextColor());
    }

    /**
     * Tries message_text_color first, then the menu cell text color string, and parses whichever
     * is found first. Only when both are null is the literal 0X000000 used, which equals 0. Unlike
     * orElse, the supplier given to or runs only when messageTextColor is null.
     * getProductTextColor follows the same chain.
     */
    public int getMessageTextColor() {
        return Optional.ofNullable(messageTextColor)
                .or(() -> Optional.ofNullable(getMenuCellTextColor()))
                .map(Utils::parseColor).orElse(0X000000);
    }

    public boolean isBufferingIndicatorEnabled() {
        return bufferingIndicatorEnabled != null && bufferingIndicatorEnabled;
    }

    public int getProductTextColor() {
        return Optional.ofNullable(productTextColor)
                .or(() -> Optional.ofNullable(getMenuCellTextColor()))
                .map(Utils::parseColor).orElse(0X000000);
    }

    public boolean isStatsDividersEnabled() {
        return statsDividersEnabled != null && statsDividersEnabled;
    }

    public int getCuesHelpOverlayShowCount() {
        // Returns the configured count, or 0 when the key is absent.
        return cuesHelpOverlayShowCount != null ? cuesHelpOverlayShowCount : 0;
    }

    public float getLandscapeHeaderHeightFactor() {
        // Defaults to 0.4 when the key is absent.
        return landscapeHeaderHeightFactor != null ? landscapeHeaderHeightFactor : 0.4f;
    }

    public boolean isSectionHeaderShadowDisabled() {
        return sectionHeaderShadowDisabled != null && sectionHeaderShadowDisabled;
    }

    public int getSectionHeaderShadowColor() {
        // Passes 0XFF000000, opaque black, as the second value.
        return Utils.parseColor(sectionHeaderShadowColor, 0XFF000000);
    }

    public int getSectionHeaderLogoHeight() {
        return sectionHeaderLogoHeight != null ? sectionHeaderLogoHeight : 7;
    }

    public boolean isVideoDetailedPauseOverlayEnabled() {
        return videoDetailedPauseOverlayEnabled != null && videoDetailedPauseOverlayEnabled;
    }

    public int getVideoPauseOverlayBackgroundColor() {
        return Utils.parseColor(videoPauseOverlayBackgroundColor);
    }

    public boolean isVideoShowPauseOverlayOnLoad() {
        return videoShowPauseOverlayOnLoad != null && videoShowPauseOverlayOnLoad;
    }

    public float getSectionColumnLayoutSpacing() {
        return sectionColumnLayoutSpacing != null ? sectionColumnLayoutSpacing  : 0;
    }

    public int getSectionPagerTitleMinColumns() {
        // Defaults to 2 columns when the key is absent.
        return sectionPagerTitleMinColumns != null ? sectionPagerTitleMinColumns : 2;
    }

    /**
     * A configured value is cast directly, with no call to Utils.convertDpToPixels; an unset one
     * takes getEdgeMarginPx. The Float unboxes, the int fallback is promoted to float, and the int
     * cast truncates, so 12.7 becomes 12.
     */
    public int getSectionTitleMargin() {
        return (int) (sectionTitleMargin != null ? sectionTitleMargin : getEdgeMarginPx());
    }

    public float getInlineTextRowHeightFactor() {
        // Defaults to 2.0 when the key is absent.
        return inlineTextRowHeightFactor != null ? inlineTextRowHeightFactor : 2.0f;
    }

    public boolean isShowUserlistOverlay() {
        return showUserlistOverlay != null && showUserlistOverlay;
    }

    public int getSearchBarBackgroundColor() {
        // Passes Color.WHITE as the second value.
        return Utils.parseColor(searchBarBackgroundColor, Color.WHITE);
    }

    public boolean isShowLanguage() {
        return showLanguage != null && showLanguage;
    }

    public boolean isLinearUseLightStyle() {
        // Null is read as false, so light style applies only when the key is explicitly true.
        return linearUseLightStyle != null ? linearUseLightStyle : false;
    }

}
