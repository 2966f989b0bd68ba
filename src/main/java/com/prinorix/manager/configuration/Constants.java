/*
 * Holds app-wide settings read from a property list. Each field is bound to the plist key named in
 * its @PListField annotation. Getters turn absent values into defaults: false for flags, 0 for
 * most numbers and null for strings. Several flags also depend on other state read at call time:
 * the TV check in Common, the optional theme from ConfigurationManager, the cast id, or the
 * network country from App. Because of this, the same instance can give different answers as the
 * theme or the country changes.
 */
package com.prinorix.manager.configuration;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.HashMap;

import java8.util.Optional;

public final class Constants extends BaseConfigEntity
{
    @PListField ("app_id")
    private String appId;

    @PListField ("app_store_link")
    private String appStoreLink;

    @PListField ("account_domain")
    private String accountDomain;

    @PListField ("checkout_domain")
    private String checkoutDomain;

    /**
     * Read only together with googleCastID: isCastEnabled returns false without an id, whatever
     * this flag holds.
     */
    @PListField ("cast_enabled")
    private Boolean castEnabled;

    @PListField ("discover_link")
    private String discoverLink;

    @PListField ("discover_link_tablet")
    private String discoverLinkTablet;

    @PListField ("website_link")
    private String websiteLink;

    @PListField ("download_max")
    private Float downloadMax;

    @PListField ("favorites_max")
    private Integer favoritesMax;

    /**
     * Loaded as a float but exposed as a truncated int by getRecordRenditionMax, with its own
     * default of 30.
     */
    @PListField ("record_rendition_max")
    private Float recordRenditionMax;

    @PListField ("record_min")
    private Float recordMin;

    @PListField ("record_max")
    private Float recordMax;

    @PListField ("search_max")
    private Integer searchMax;

    @PListField ("avatar_max")
    private Integer avatarMax;

    @PListField ("edge_margin")
    private Integer edgeMargin;

    @PListField ("slider_auto_advance_interval")
    private Integer sliderAutoAdvanceInterval;

    @PListField ("flurry_api_key")
    private String flurryApiKey;

    @PListField ("flurry_api_key_android")
    private String flurryApiKeyAndroid;

    @PListField ("flurry_api_key_tv")
    private String flurryApiKeyTv;

    @PListField ("facebook_app_id")
    private String facebookAppId;

    @PListField ("has_offers_id")
    private String hasOffersId;

    @PListField ("has_offers_key")
    private String hasOffersKey;

    @PListField ("kochava_id")
    private String kochavaId;

    @PListField ("data_file_name")
    private String dataFileName;

    @PListField ("use_local_premium_html")
    private Boolean useLocalPremiumHtml;

    @PListField ("content_completed_progress_lock_enabled")
    private Boolean contentCompletedProgressLockEnabled;

    /**
     * The sense is inverted compared with the other lock flags: true means disabled, and a missing
     * key makes isContentLevelLockDisabled return false.
     */
    @PListField ("content_level_lock_disabled")
    private Boolean contentLevelLockDisabled;

    @PListField ("content_state_lock_enabled")
    private Boolean contentStateLockEnabled;

    /**
     * The Java name differs from the key; the annotation value, not the field name, decides which
     * plist key fills it. The same holds for webSocketEnabled and assetsSuggestionMax.
     */
    @PListField ("playlists_enabled")
    private Boolean playListsEnabled;

    @PListField ("fabric_enabled")
    private Boolean fabricEnabled;

    @PListField ("favorites_enabled")
    private Boolean favoritesEnabled;

    @PListField ("downloads_enabled")
    private Boolean downloadsEnabled;

    @PListField ("profile_enabled")
    private Boolean profileEnabled;

    @PListField ("assets_suggestions_enabled")
    private Boolean assetsSuggestionsEnabled;

    @PListField ("episode_detail_view_enabled")
    private Boolean episodeDetailViewEnabled;

    @PListField ("video_detail_view_enabled")
    private Boolean videoDetailViewEnabled;

    @PListField ("vast_enabled")
    private Boolean vastEnabled;

    @PListField ("anonymous_resume_enabled")
    private Boolean anonymousResumeEnabled;

    @PListField ("ads_skip_preroll_on_resume")
    private Boolean adsSkipPrerollOnResume;

    @PListField ("age_restrictions_enabled")
    private Boolean ageRestrictionsEnabled;

    @PListField ("premium_enabled")
    private Boolean premiumEnabled;

    @PListField ("websockets_enabled")
    private Boolean webSocketEnabled;

    @PListField ("gamification_enabled")
    private Boolean gamificationEnabled;

    @PListField ("demo_mode_enabled")
    private Boolean demoModeEnabled;

    @PListField ("assets_suggestions_max")
    private Integer assetsSuggestionMax;

    @PListField ("jump_enabled")
    private Boolean jumpEnabled;

    @PListField ("premium_subscription_id")
    private String premiumSubscriptionId;

    @PListField ("radio_subscription_id")
    private String radioSubscriptionId;

    @PListField ("radio_details_path")
    private String radioDetailsPath;

    @PListField ("static_root_path")
    private String staticRootPath;

    @PListField ("forgot_password_path")
    private String forgotPasswordPath;

    @PListField ("download_life")
    private Float downloadLife;

    @PListField ("upload_timeout")
    private Integer uploadTimeout;

    @PListField ("gcm_sender_id")
    private String gcmSenderId;

    @PListField ("push_require_email_enabled")
    private Boolean pushRequireEmailEnabled;

    @PListField ("empty_controllers_header_enabled")
    private Boolean emptyControllersHeaderEnabled;

    @PListField ("age_gate_enabled")
    private Boolean ageGateEnabled;

    @PListField ("hide_overlays_on_home")
    private Boolean hideOverlaysOnHome;

    @PListField ("social_network_enabled")
    private Boolean socialNetworkEnabled;

    @PListField ("social_pull_to_refresh_enabled")
    private Boolean socialPullToRefreshEnabled;

    /**
     * Only one input to videoRotationEnabled(); the linear country override can turn rotation on
     * even when this is false or absent.
     */
    @PListField ("video_rotation_enabled")
    private Boolean videoRotationEnabled;

    @PListField ("google_cast_id")
    private String googleCastID;

    @PListField ("tizen_id")
    private String tizenID;

    @PListField ("tizen_channel")
    private String tizenChannel;

    @PListField ("appirator_enabled")
    private Boolean appiratorEnabled;

    @PListField ("record_save_enabled")
    private Boolean recordSaveEnabled;

    @PListField ("record_upload_enabled")
    private Boolean recordUploadEnabled;

    @PListField ("video_background_audio_enabled")
    private Boolean videoBackgroundAudioEnabled;

    @PListField ("default_thumbnail_format")
    private String defaultThumbnailFormat;

    @PListField ("firebase_analytics_enabled")
    private Boolean firebaseAnalyticsEnabled;

    @PListField ("omsdk_enabled")
    private Boolean omsdkEnabled;

    /**
     * Keys are matched against the network country string or the literal "all". Only whether a key
     * is present with a non-null value matters; the values themselves are never read here.
     */
    @PListField ("linear_enabled_countries")
    private HashMap<String, Object> linearEnabledCountries;

    /**
     * String getters return the field as loaded, with no default substituted, so each one is null
     * when its key is absent.
     */
    public String getAppId () {
        return appId;
    }

    public String getAppStoreLink () {
        return appStoreLink;
    }

    public String getFlurryApiKey () {
        return flurryApiKey;
    }

    public String getRadioDetailsPath () {
        return radioDetailsPath;
    }

    public String getFlurryApiKeyTv () {
        return flurryApiKeyTv;
    }

    public String getFacebookAppId () {
        return facebookAppId;
    }

    public String getHasOffersId () {
        return hasOffersId;
    }

    public String getKochavaId () {
        return kochavaId;
    }

    public String getHasOffersKey () {
        return hasOffersKey;
    }

    /**
     * Boolean flags use the "null && value" pattern so a missing key reads as false instead of
     * throwing on unboxing.
     */
    public boolean isFabricEnabled () {
        return fabricEnabled != null && fabricEnabled;
    }

    public boolean isDownloadsEnabled () {
        // On TV, downloads are always off, whatever the plist says.
        return !Common.isTV() && (downloadsEnabled != null && downloadsEnabled);
    }

    public boolean isAgeGateEnabled () {
        return ageGateEnabled != null && ageGateEnabled;
    }

    public String getPremiumSubscriptionId () {
        return premiumSubscriptionId;
    }

    public String getRadioSubscriptionId () {
        return radioSubscriptionId;
    }

    public String getStaticRootPath () {
        return staticRootPath;
    }

    public String getForgotPasswordPath () {
        return forgotPasswordPath;
    }

    /**
     * Numeric getters fall back to 0 when the key is absent, so callers cannot tell a missing
     * value from an explicit 0.
     */
    public int getEdgeMargin () {
        return edgeMargin != null ? edgeMargin : 0;
    }

    public float getDownloadLife () {

        return downloadLife != null ? downloadLife : 0;
    }

    public float getDownloadMax () {

        return downloadMax != null ? downloadMax : 0;
    }

    public float getRecordMin () {

        return recordMin != null ? recordMin : 0;
    }

    public float getRecordMax () {

        return recordMax != null ? recordMax : 0;
    }

    public String getDataFileName () {

        return dataFileName;
    }

    public int getSearchMax () {
        return searchMax != null ? searchMax : 0;
    }

    public int getAvatarMax () {
        return avatarMax != null ? avatarMax : 0;
    }

    public int getFavoritesMax () {
        return favoritesMax != null ? favoritesMax : 0;
    }

    public int getSliderAutoAdvanceInterval () {
        return sliderAutoAdvanceInterval != null ? sliderAutoAdvanceInterval : 0;
    }

    public boolean isUseLocalPremiumHtml () {
        return useLocalPremiumHtml != null && useLocalPremiumHtml;
    }

    public String getWebsiteLink () {
        return websiteLink;
    }

    public String getDiscoverLink () {
        return discoverLink;
    }

    public String getDiscoverLinkTablet () {
        return discoverLinkTablet;
    }

    public int getUploadTimeout () {
        return uploadTimeout != null ? uploadTimeout : 0;
    }

    public boolean isFavoritesEnabled () {
        return favoritesEnabled != null && favoritesEnabled;
    }

    /**
     * Three checks in order: the theme can hide playlists, then TV hides them, and only then does
     * the plist flag decide.
     */
    public boolean isPlayListsEnabled () {
        // Play lists are hidden if the theme setting is showing minimal details
        if ((boolean) ConfigurationManager.getTheme().map(theme -> theme.isGeneralShowMinimalDetails()).orElse(false)) {
            return false;
        }

        return !Common.isTV() && (playListsEnabled != null && playListsEnabled);
    }

    public boolean isAssetsSuggestionsEnabled () {
        // Follows the same TV rule as downloads: off on TV even when the flag is true.
        return !Common.isTV() && (assetsSuggestionsEnabled != null && assetsSuggestionsEnabled);
    }

    public boolean isProfileEnabled () {
        return profileEnabled != null && profileEnabled;
    }

    public boolean isVideoDetailViewEnabled () {
        return videoDetailViewEnabled != null && videoDetailViewEnabled;
    }

    public boolean isEpisodeDetailViewEnabled () {
        // A theme with its banner enabled hides the episode detail view even when
        // episode_detail_view_enabled is true. With no theme, the flag alone decides.
        if ((boolean) ConfigurationManager.getTheme().map(Theme::isBannerEnabled).orElse(false)) {
            return false;
        }
        else {
            return (episodeDetailViewEnabled != null && episodeDetailViewEnabled);
        }
    }

    public boolean isVastEnabled () {
        return vastEnabled != null && vastEnabled;
    }

    public boolean isAnonymousResumeEnabled () {
        return anonymousResumeEnabled != null && anonymousResumeEnabled;
    }

    public boolean isAdsSkipPrerollOnResumeEnabled () {
        // Gives the same result as the "null && value" pattern: an absent key means false.
        return adsSkipPrerollOnResume != null ? adsSkipPrerollOnResume : false;
    }

    public int getAssetsSuggestionMax () {
        return assetsSuggestionMax != null ? assetsSuggestionMax : 0;
    }

    public boolean isDemoModeEnabled () {
        return demoModeEnabled != null && demoModeEnabled;
    }

    public boolean isJumpEnabled () {
        return jumpEnabled != null && jumpEnabled;
    }

    public boolean isWebSocketEnabled () {
        return webSocketEnabled != null && webSocketEnabled;
    }

    public String getGcmSenderId () {
        return gcmSenderId;
    }

    public String getFlurryApiKeyAndroid () {
        return flurryApiKeyAndroid;
    }

    public String getCheckoutDomain () {
        return checkoutDomain;
    }

    public String getAccountDomain () {
        // Falls back to the checkout domain when account_domain is missing. For example, with only
        // checkout_domain set to X, both getters return X. With neither key set, this returns
        // null.
        return accountDomain != null ? accountDomain : getCheckoutDomain();
    }

    public String getTizenID () {
        return tizenID;
    }

    public String getTizenChannel () {
        return tizenChannel;
    }

    public boolean isCastEnabled () {
        // Cast needs an id as well as the flag, so cast_enabled true with no google_cast_id still
        // returns false.
        if (getGoogleCastID() == null) {
            return false;
        }
        return castEnabled != null && castEnabled;
    }

    public String getGoogleCastID () {
        return googleCastID;
    }

    public boolean isAgeRestrictionsEnabled () {
        return ageRestrictionsEnabled != null && ageRestrictionsEnabled;
    }

    public boolean isPremiumEnabled () {
        return premiumEnabled != null && premiumEnabled;
    }

    public boolean isPushRequireEmailEnabled () {
        return pushRequireEmailEnabled != null && pushRequireEmailEnabled;
    }

    public boolean isSocialPullToRefreshEnabled () {
        // The DEBUG_SOCIAL switch in Common forces this on before the plist value is looked at.
        if (Common.DEBUG_SOCIAL) return true;

        if (socialPullToRefreshEnabled == null) return false;

        return socialPullToRefreshEnabled;
    }

    public boolean isSocialNetworkEnabled () {
        // Same outcome as the "null && value" pattern, written as an early return.
        if (socialNetworkEnabled == null) return false;

        return socialNetworkEnabled;
    }

    public boolean isGamificationEnabled () {
        return gamificationEnabled != null && gamificationEnabled;
    }

    public boolean isAppiratorEnabled () {
        return appiratorEnabled != null && appiratorEnabled;
    }

    public boolean videoRotationEnabled () {
        // An active linear country override turns rotation on even when video_rotation_enabled is
        // false or absent.
        if (isLinearCountryOverrideEnabled()) {
            return true;
        }

        return videoRotationEnabled != null && videoRotationEnabled;
    }

    public boolean isContentCompletedProgressLockEnabled () {
        return contentCompletedProgressLockEnabled != null && contentCompletedProgressLockEnabled;
    }

    public boolean isEmptyControllersHeaderEnabled () {
        return emptyControllersHeaderEnabled != null && emptyControllersHeaderEnabled;
    }

    public boolean isContentLevelLockDisabled () { return contentLevelLockDisabled != null && contentLevelLockDisabled; }

    public boolean isContentStateLockEnabled () { return contentStateLockEnabled != null && contentStateLockEnabled; }

    public boolean hideOverlaysOnHome () { return hideOverlaysOnHome != null && hideOverlaysOnHome; }

    public String getDefaultThumbnailFormat () {
        // Returns a fixed value.
        return "widescreen";
    }

    /**
     * The float is truncated toward zero, so 45.9 gives 45. A missing key gives 30 rather than the
     * 0 used by the other numeric getters.
     */
    public int getRecordRenditionMax () { return recordRenditionMax != null ? recordRenditionMax.intValue() : 30; }

    public boolean isRecordSaveEnabled () {
        return recordSaveEnabled != null && recordSaveEnabled;
    }

    public boolean isRecordUploadEnabled () {
        return recordUploadEnabled != null && recordUploadEnabled;
    }

    public boolean isVideoBackgroundAudioEnabled () {
        return videoBackgroundAudioEnabled != null && videoBackgroundAudioEnabled;
    }

    public boolean isFirebaseAnalyticsEnabled () {
        return firebaseAnalyticsEnabled != null && firebaseAnalyticsEnabled;
    }

    public boolean isOMSDKEnabled () {
        // Off on TV regardless of the flag; elsewhere an absent key means false.
        return !Common.isTV() && (omsdkEnabled != null ? omsdkEnabled : false);
    }

    public HashMap<String, Object> getLinearEnabledCountries () {
        // Returns the loaded map itself, not a copy, so changes made through it affect later
        // override checks.
        return linearEnabledCountries;
    }

    public boolean isLinearCountryOverrideEnabled () {
        // Without an App instance or a known network country, the override is off, even if the map
        // contains "all".
        if (App.getInstance() == null || App.getInstance().getNetworkCountry() == null) {
            return false;
        }

        // True when the map holds a non-null value under "all" or under the current network
        // country. With country "A": {"all": 1} gives true, {"A": null} gives false because its
        // value is null, and {"B": 1} gives false.
        if (getLinearEnabledCountries() != null && ((getLinearEnabledCountries().containsKey("all") && getLinearEnabledCountries().get("all") != null) ||
            (getLinearEnabledCountries().containsKey(App.getInstance().getNetworkCountry()) && getLinearEnabledCountries().get(App.getInstance().getNetworkCountry()) != null))) {
            return true;
        }
        else {
            return false;
        }
    }
}
