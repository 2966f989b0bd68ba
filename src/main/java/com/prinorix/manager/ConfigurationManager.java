/*
 * Builds and serves the app's configuration, held in one AppConfiguration object that is filled in
 * place. loadConfiguration reads a default plist and then a target plist, builds the reference
 * maps for theme and constants, and registers every font role with FontManager.
 * loadInitialConfiguration then fetches server configuration, applies the radio and video
 * services, merges the non-null server fields into the same object, resolves launch parameters
 * into routes, and posts InitialConfigurationLoadedEvent. The static accessors reach the instance
 * through App.graph(). When the graph or a configuration part is missing, they return an empty
 * Optional, an empty collection, false, 0 or null instead of throwing.
 */
package com.prinorix.manager;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.TextView;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.app.di.Graph;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.livedata.LinearVideoLiveData;
import com.prinorix.livedata.RadioServiceLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.Authentication;
import com.prinorix.manager.configuration.ConfigSocial;
import com.prinorix.manager.configuration.Configuration;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.FakeContentHelper;
import com.prinorix.manager.configuration.FieldReferenceSource;
import com.prinorix.manager.configuration.LaunchParameters;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.PlistHelper;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Service;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.configuration.UserEventValues;
import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.InitialConfigurationContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Instance methods load and update the held configuration. Static helpers never use `this`; they
 * read whatever manager App.graph() returns, so they only see data after that graph holds this
 * manager.
 */
public class ConfigurationManager {

    /**
     * Section names are compared case-insensitively against Section.getSection; SECTION_USER is
     * the one used by findUserGroup here.
     */
    public static final String SECTION_HOME = "home";
    public static final String SECTION_USER = "user";
    public static final String SECTION_FOLLOWERS_INFO = "followers_info";
    public static final String SECTION_USER_STATS = "user_stats";
    public static final String SECTION_NOTIFICATIONS = "notifications";
    public static final String SECTION_COMMENTS = "comments";
    public static final String SECTION_SEARCH = "search";
    public static final String SECTION_SEARCH_SOCIAL = "search_social";
    public static final String SECTION_POLL = "poll";
    public static final String SECTION_LEADERBOARD = "leaderboard";
    public static final String SECTION_POST_CREATE = "post";
    public static final String SECTION_CATEGORIES = "categories";
    /**
     * Compared by exact equality with the DataRequestException message to choose the
     * logout-and-retry path.
     */
    private static final String ERROR_INVALID_SESSION_ID = "Invalid session ID";

    /**
     * Used when the video service reports a max resolution of 0.
     */
    private static final int DEFAULT_MAX_RESOLUTION = 720;
    /**
     * Final and mutated in place, so every reader sees the plist values and any later server merge
     * through the same reference.
     */
    private final AppConfiguration configuration = new AppConfiguration();
    private final PlistHelper plistHelper = new PlistHelper();

    /**
     * Set true after the first invalid-session failure so the logout-and-reload runs at most once
     * in a row. It is reset to false only when a later load reaches the launch-parameters
     * listener.
     */
    private final AtomicBoolean configurationRequestFailed = new AtomicBoolean();

    /**
     * The target plist is loaded after the default one into the same object. Reference maps are
     * built only after both plists, and fonts are registered last because they read the finished
     * theme.
     */
    public void loadConfiguration(Context context) {
        plistHelper.loadDefaultPlist(context, configuration);
        plistHelper.loadTargetPlist(context, configuration);
        // getTheme is static and goes through App.graph(); if the graph is not available yet, this
        // and the next step do nothing.
        getTheme().ifPresent(FieldReferenceSource::initReferenceMap);
        getConstants().ifPresent(FieldReferenceSource::initReferenceMap);
        refreshData();
    }

    private void refreshData() {
        setupFonts();
    }

    /**
     * Resolves a name, colour and size for each font role through fallback chains, then registers
     * all sixteen roles with FontManager in one pass. It does nothing without a theme.
     */
    private void setupFonts() {

        getTheme().ifPresent(theme -> {
            App app = App.getInstance();
            FontManager fontManager = App.graph().fontManager();

            String primaryFontName = theme.getAppPrimaryFont();
            String primaryFontSize = theme.getAppPrimaryFontSize();
            String primaryFontColor = theme.getAppPrimaryFontColor();
            // An italic face falls back to the regular face of the same role.
            String primaryItalicFontName = (theme.getAppPrimaryItalicFont() != null) ? theme.getAppPrimaryItalicFont() : primaryFontName;

            String secondaryFontName = theme.getAppSecondaryFont();
            String secondaryFontColor = theme.getAppSecondaryFontColor();
            String secondaryFontSize = theme.getAppSecondaryFontSize();
            String secondaryItalicFontName = (theme.getAppSecondaryItalicFont() != null) ? theme.getAppSecondaryItalicFont() : secondaryFontName;

            String errorFontName = theme.getAppErrorFont();
            String errorFontSize = theme.getAppErrorFontSize();
            String errorFontColor = theme.getAppErrorFontColor();

            // Banner chain: the banner font falls back to primary, and the banner details font
            // falls back to the banner font and then to primary.
            String bannerFontName = (theme.getAppBannerFont() != null) ? theme.getAppBannerFont() : primaryFontName;
            String bannerTextFontName = (theme.getAppBannerDetailsFont() != null) ? theme.getAppBannerDetailsFont() : bannerFontName;
            String bannerFontColor = (theme.getAppBannerFontColor() != null) ? theme.getAppBannerFontColor() : primaryFontColor;
            // The size is kept as a string, so the literal "36" is used when the theme gives no
            // banner size.
            String bannerFontSize = (theme.getAppBannerFontSize() != null) ? theme.getAppBannerFontSize() : "36";

            String menuCellFontColor = theme.getMenuCellTextColor();
            String menuCellFont = theme.getMenuCellFont();
            // Menu cell size falls back to the primary size; the menu cell font and colour have no
            // fallback.
            String menuCellFontSize = (theme.getMenuCellFontSize() != null) ? theme.getMenuCellFontSize() : primaryFontSize;

            String pagerTitleFontSize = (theme.getAppPagerTitleFontSize() != null) ? theme.getAppPagerTitleFontSize() : secondaryFontSize;

            String navTitleFontName = theme.getNavTitleFont();
            String navTitleFontColor = theme.getNavTitleColor();
            String navTitleFontSize = theme.getNavTitleFontSize();
            // Menu title size falls back to the nav title size.
            String menuTitleFontSize = (theme.getMenuTitleFontSize() != null) ? theme.getMenuTitleFontSize() : navTitleFontSize;

            // Home row font and size fall back to the nav title values; its colour has no
            // fallback.
            String homeRowTitleFontName = theme.getHomeRowTitleFont() != null ? theme.getHomeRowTitleFont() : navTitleFontName;
            String homeRowTitleFontSize = theme.getHomeRowTitleFontSize() != null ? theme.getHomeRowTitleFontSize() : navTitleFontSize;
            String homeRowTitleFontColor = theme.getHomeRowTitleFontColor();

            String overlayFontName = (theme.getOverlayTextFont() != null) ? theme.getOverlayTextFont() : primaryFontName;
            String overlayTextFontSize = (theme.getOverlayTextFontSize() != null) ? theme.getOverlayTextFontSize() : primaryFontSize;
            // Overlay colour defaults to white when the theme sets none.
            String overlayFontColor = (theme.getOverlayTextFontColor() != null) ? theme.getOverlayTextFontColor() : "#ffffff";

            String inlineFontName = (theme.getInlineTextFont() != null) ? theme.getInlineTextFont() : primaryFontName;
            String inlineFontSize = (theme.getInlineTextFontSize() != null) ? theme.getInlineTextFontSize() : secondaryFontSize;
            // Inline colour falls back to the theme's general text colour string rather than the
            // primary colour.
            String inlineFontColor = (theme.getInlineTextFontColor() != null) ? theme.getInlineTextFontColor() : theme.getTextColorString();

            String sectionHeaderFontName = (theme.getSectionHeaderFont() != null) ? theme.getSectionHeaderFont() : primaryFontName;
            String sectionHeaderColor = (theme.getSectionHeaderFontColor() != null) ? theme.getSectionHeaderFontColor() : primaryFontColor;
            // Unlike the other sizes, this one is an int. If the theme gives a header size, it is
            // parsed with default 0. Otherwise it is 1.5 times the parsed primary size, truncated:
            // primary "14" gives 21, and "15" gives 22. If both are absent, it is 0.
            int sectionHeaderSizeFont = Optional.ofNullable(theme)
                    .map(Theme::getSectionHeaderFontSize)
                    .map(s -> Utils.parseIntValue(s, 0))
                    .orElse(Optional.ofNullable(primaryFontSize)
                            .map(s -> (int) (1.5f * Utils.parseIntValue(s, 0)))
                            .orElse(0));


            // Registration order matters only if FontManager depends on it. Every size except the
            // section header is passed as the raw theme string.
            fontManager.addFont(app, FontManager.FontName.PRIMARY, primaryFontName, primaryFontColor, primaryFontSize);
            fontManager.addFont(app, FontManager.FontName.PRIMARY_ITALIC, primaryItalicFontName, primaryFontColor, primaryFontSize);
            fontManager.addFont(app, FontManager.FontName.SECONDARY, secondaryFontName, secondaryFontColor, secondaryFontSize);
            fontManager.addFont(app, FontManager.FontName.SECONDARY_ITALIC, secondaryItalicFontName, secondaryFontColor, secondaryFontSize);
            fontManager.addFont(app, FontManager.FontName.ERROR, errorFontName, errorFontColor, errorFontSize);
            fontManager.addFont(app, FontManager.FontName.BANNER, bannerFontName, bannerFontColor, bannerFontSize);
            // BANNER_SUB uses the banner details font and banner colour, but the secondary size
            // rather than the banner size.
            fontManager.addFont(app, FontManager.FontName.BANNER_SUB, bannerTextFontName, bannerFontColor, secondaryFontSize);
            fontManager.addFont(app, FontManager.FontName.MENU_CELL, menuCellFont, menuCellFontColor, menuCellFontSize);
            // Both pager roles share the pager title size; the dimmed one uses the secondary font
            // and colour instead of the primary ones.
            fontManager.addFont(app, FontManager.FontName.PAGER_TITLE, primaryFontName, primaryFontColor, pagerTitleFontSize);
            fontManager.addFont(app, FontManager.FontName.PAGER_TITLE_DIMMED, secondaryFontName, secondaryFontColor, pagerTitleFontSize);
            fontManager.addFont(app, FontManager.FontName.NAV_TITLE, navTitleFontName, navTitleFontColor, navTitleFontSize);
            // MENU_TITLE uses the nav title font with the menu cell colour, not the nav title
            // colour.
            fontManager.addFont(app, FontManager.FontName.MENU_TITLE, navTitleFontName, menuCellFontColor, menuTitleFontSize);
            fontManager.addFont(app, FontManager.FontName.HOME_ROW, homeRowTitleFontName, homeRowTitleFontColor, homeRowTitleFontSize);
            fontManager.addFont(app, FontManager.FontName.OVERLAY, overlayFontName, overlayFontColor, overlayTextFontSize);
            fontManager.addFont(app, FontManager.FontName.INLINE, inlineFontName, inlineFontColor, inlineFontSize);
            fontManager.addFont(app, FontManager.FontName.SECTION_HEADER, sectionHeaderFontName, sectionHeaderColor, sectionHeaderSizeFont);
        });
    }

    /**
     * Adds a shadow only when the view is non-null, the theme's text colour is not dark and the
     * shadow opacity is non-zero. The opacity replaces the alpha of the shadow colour, and the
     * same offset is used for x and y.
     */
    public static void setShadowLayer(TextView textView) {

        getTheme().ifPresent(theme -> {
            if (textView != null && !Utils.isDark(theme.getTextColor())) {
                int screenShadowColor = theme.getShadowColor();
                float shadowOpacity = theme.getShadowOpacity();
                if (shadowOpacity != 0) {
                    screenShadowColor = Utils.replaceAlpha(screenShadowColor, shadowOpacity);
                    float screenShadowOffset = theme.getShadowOffsetPx();
                    // If the colour after the alpha change is exactly 0, opaque black is used
                    // instead.
                    textView.setShadowLayer(theme.getShadowRadius(), screenShadowOffset, screenShadowOffset, screenShadowColor == 0 ? Color.BLACK : screenShadowColor);
                }
            }
        });
    }

    /**
     * Common entry for all static accessors. It is empty when App.graph() is null, which makes
     * each accessor fall back to its default.
     */
    private static Optional<ConfigurationManager> getManager() {
        return Optional.ofNullable(App.graph())
                .map(Graph::configurationManager);
    }

    public static Optional<Theme> getTheme() {
        return getManager()
                .map(ConfigurationManager::getConfig)
                .map(AppConfiguration::getTheme);
    }

    public static Optional<Constants> getConstants() {
        return getManager()
                .map(ConfigurationManager::getConfig)
                .map(AppConfiguration::getConstants);
    }

    /**
     * The configured maximum is in seconds and the duration in milliseconds. With a max of 60, a
     * duration of 60000 gives false and 60001 gives true. With no constants or no maximum, the
     * result is false.
     */
    public static boolean exceededRenditionDurationLimit(long duration) {
        return getConstants()
                .map(Constants::getRecordRenditionMax)
                .map(TimeUnit.SECONDS::toMillis)
                .map(max -> max < duration)
                .orElse(false);
    }

    /**
     * Collects into a new list, which is empty when the configuration or its menu is missing.
     */
    public static List<MenuItem> getMenuItems() {
        return getConfiguration()
                .map(Configuration::getMenu)
                .map(StreamSupport::stream)
                .orElse(RefStreams.empty())
                .collect(Collectors.toList());
    }

    public static String getTarget() {
        return getManager()
                .map(ConfigurationManager::getConfig)
                .map(AppConfiguration::getTarget)
                .orElse(null);
    }

    public static String getName() {
        return getManager()
                .map(ConfigurationManager::getConfig)
                .map(AppConfiguration::getName)
                .orElse(null);
    }

    /**
     * An empty list is returned when the configuration or its sections are missing, so callers can
     * iterate without null checks.
     */
    public static List<Section> getSections() {
        return getConfiguration()
                .map(Configuration::getSections)
                .orElse(Collections.emptyList());
    }

    public static boolean isDeviceAuthentication() {
        return getConfiguration()
                .map(Configuration::getAuthentication)
                .map(Authentication::isTypeDevice)
                .orElse(false);
    }

    /**
     * Called once on each path through checkLaunchParameters, after any launch route has been
     * queued.
     */
    interface OnPrepareLaunchParametersListener {
        void onPrepared();
    }

    /**
     * Returns 0 when the configuration, its social block or its user event values are absent;
     * otherwise parseGamificationValue applies the per-type default.
     */
    static int getGamificationPointValue(Gamification type) {
        return getConfiguration()
                .flatMap(Configuration::getSocial)
                .flatMap(ConfigSocial::getUserEventValues)
                .map(eventValues -> parseGamificationValue(type, eventValues))
                .orElse(0);
    }

    public static Optional<Network> getNetwork() {
        return getManager()
                .map(ConfigurationManager::getConfig)
                .map(AppConfiguration::getNetwork);
    }

    /**
     * The defaults used when parseIntValue cannot supply a configured value are: reaction 1,
     * comment 2, share 5, repost 5 and post 10. Each of the five enum values has a case, so only a
     * null eventValues returns 0.
     */
    private static int parseGamificationValue(Gamification type, UserEventValues eventValues) {
        if (eventValues != null) {
            switch (type) {
                case REACTION:
                    return Utils.parseIntValue(eventValues.getReaction(), 1);
                case COMMENT:
                    return Utils.parseIntValue(eventValues.getComment(), 2);
                case SHARE:
                    return Utils.parseIntValue(eventValues.getSharePost(), 5);
                case REPOST:
                    return Utils.parseIntValue(eventValues.getRepost(), 5);
                case POST:
                    return Utils.parseIntValue(eventValues.getPost(), 10);
                default:
                    break;
            }
        }
        return 0;
    }

    public enum Gamification {
        REACTION,
        COMMENT,
        SHARE,
        REPOST,
        POST
    }

    /**
     * Returns the first section whose name matches case-insensitively. An empty name or no match
     * logs a warning and returns empty.
     */
    public static Optional<Section> getSection(String sectionName) {
        if (!TextUtils.isEmpty(sectionName)) {
            List<Section> sections = getSections();
            for (Section section : sections) {
                if (sectionName.equalsIgnoreCase(section.getSection())) {
                    return Optional.ofNullable(section);
                }
            }
        }
        Timber.w("Can't find section with name: %1$s", sectionName);
        return Optional.empty();
    }

    /**
     * Scans every row of every section for a type match, ignoring case, and returns that section
     * together with the row's index inside the section's own item list. For example, sections [A:
     * rows x, y] and type "Y" give (A, 1). It returns null for an empty type or no match.
     */
    public static Pair<Section, Integer> findGroup(String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        List<Section> groups = getSections();
        for (int i = 0; i < groups.size(); i++) {
            Section group = groups.get(i);
            List<Row> items = groups.get(i).getItems();
            for (int y = 0; y < items.size(); y++) {
                String objectType = items.get(y).getType();
                if (type.equalsIgnoreCase(objectType)) {
                    return new Pair<>(group, y);
                }
            }
        }
        return null;
    }

    /**
     * The index is always 0, since the whole user section is the group. It returns null if no
     * section is named "user".
     */
    public static Pair<Section, Integer> findUserGroup() {
        return StreamSupport.stream(getSections())
                .filter(g -> SECTION_USER.equalsIgnoreCase(g.getSection()))
                .map(g -> new Pair<>(g, 0))
                .findFirst().orElse(null);
    }

    /**
     * A null name matches nothing, so the result is empty.
     */
    public static Optional<Section> findSection(String name) {
        return StreamSupport.stream(getSections())
                .filter(g -> (name != null && name.equalsIgnoreCase(g.getSection())))
                .findFirst();
    }

    /**
     * Landscape uses the tablet height. It is 0 without a theme.
     */
    public static int getRowSquareHeight() {
        if (Common.isLandscapeOrientation()) {
            return getTheme()
                    .map(Theme::getTableRowSquareHeightTabletPx)
                    .orElse(0);
        }
        return getTheme()
                .map(Theme::getTableRowSquareHeightPx)
                .orElse(0);
    }

    /**
     * The slider scale factor applies only when called from a resize; otherwise it is 1. Landscape
     * TV uses a percentage of the screen height, landscape elsewhere uses the tablet pixel height,
     * and portrait uses the phone pixel height. Each result is truncated to int, so 300 px at
     * scale 0.5 gives 150.
     */
    public static int getRowWideHeight(boolean isFromResize) {
        Optional<Theme> theme = getTheme();
        float scale = isFromResize ? getTheme()
                .map(Theme::getSliderAsTableScaleFactor)
                .orElse(1.0f) : 1.0f;
        Timber.d("scaleFactor: %s", scale);
        if (Common.isLandscapeOrientation()) {
            if (Common.isTV()) {
                return (int) (Utils.percentFromScreenHeight((getTheme()
                        .map(Theme::getTableRowWideScreenHeightTv)
                        .orElse(0f)) * scale));
            } else {
                return (int) (theme.map(Theme::getTableRowWideScreenHeightTabletPx)
                        .orElse(0) * scale);
            }
        }
        return (int) (theme.map(Theme::getTableRowWideScreenHeightPx)
                .orElse(0) * scale);
    }

    public static Optional<Configuration> getConfiguration() {
        return getManager()
                .map(ConfigurationManager::getConfig)
                .map(AppConfiguration::getConfiguration);
    }

    public AppConfiguration getConfig() {
        return configuration;
    }

    /**
     * Never returns null. An empty name, a missing configuration or forms map, or a name absent
     * from the map all yield a new empty Form.
     */
    public static Form findForm(String formName) {

        if (TextUtils.isEmpty(formName)) {
            return new Form();
        }
        return getConfiguration()
                .map(Configuration::getForms)
                .map(f -> f.get(formName))
                .orElse(new Form());
    }

    /**
     * When offline, it posts the event with null content at once, so listeners are not left
     * waiting. When online, the result arrives in onInitialConfigurationLoaded.
     */
    public void loadInitialConfiguration() {
        if (RequestHelper.isOnline()) {
            App.graph()
                    .apiClient()
                    .loadInitialConfiguration(this::onInitialConfigurationLoaded);
        } else {
            EventBus.getDefault().post(new InitialConfigurationLoadedEvent(null));
        }
    }

    /**
     * filter sections list
     *
     * @param sections list of sections
     * @param services services by name
     * @return List sections which contains enabled services only
     */
    private static List<Section> getEnabledSections(List<Section> sections, Map<String, Service> services) {
        List<Section> filteredSections = new ArrayList<>();
        if (sections != null) {
            for (Section section : sections) {
                // A section with no service is always kept. A section naming a service is kept
                // only if the map has that service and it is enabled. For services {a: enabled, b:
                // disabled}, sections using a, b and none give the sections using a and none.
                if (section.getService() != null) {
                    String serviceName = section.getService();
                    if (services != null && services.get(serviceName) != null && services.get(serviceName).isEnabled()) {
                        filteredSections.add(section);
                    }
                } else {
                    filteredSections.add(section);
                }
            }
        }
        return filteredSections;
    }

    /**
     * Look up section header content object for first embedded video
     *
     * @param section Section Object
     * @return Found first object, else return empty
     */
    public static Optional<Video> getSectionVideoHeader(Section section) {
        // A null section or header list gives empty. Otherwise the first header of video type is
        // returned, cast to Video.
        return Optional.ofNullable(section)
                .map(Section::getHeaders)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .filter(ObjectType.VIDEO::isTypeFor)
                .findFirst()
                .map(Video.class::cast);
    }

    /**
     * Level lock needs both the configuration flag on and the constants flag not disabling it. A
     * missing value counts as false for each.
     */
    public static boolean isLevelLockEnabled() {
        boolean visible = getConfiguration().map(Configuration::isLevelLockEnabled).orElse(false);
        boolean contentDisabled = getConstants().map(Constants::isContentLevelLockDisabled).orElse(false);
        return visible && !contentDisabled;
    }


    private static Optional<LaunchParameters> getLaunchParameters() {
        return getConfiguration()
                .map(Configuration::getLaunchParameters);
    }

    public static Optional<Map<String, String>> getPassthroughParams() {
        return getConfiguration()
                .map(Configuration::getPassthroughParams);
    }

    public static Map<String, Service> getServices() {
        return getConfiguration().map(Configuration::getServices).orElse(Collections.emptyMap());
    }

    /**
     * container.getData() throws DataRequestException on a failed request. On success, services
     * are applied, then fields are merged, then the API client is updated after the merge. The
     * event and the flag reset happen inside the listener, which may run later, after an
     * asynchronous object lookup.
     */
    private void onInitialConfigurationLoaded(ResponseContainer<InitialConfigurationContent> container) {
        try {
            InitialConfigurationContent content = container.getData();
            processServices(content);
            updateConfiguration(content, getConfig().getConfiguration());
            App.getInstance().updateAPIClient();

            checkLaunchParameters(() -> {
                EventBus.getDefault().post(new InitialConfigurationLoadedEvent(content));
                configurationRequestFailed.set(false);
            });

        } catch (DataRequestException e) {
            Timber.e("couldn't load initial configuration... will try again");
            Timber.e(e);
            // A first invalid-session failure logs out and requests again. A second in a row stops
            // without posting any event. Any other failure posts the event with null content.
            if (ERROR_INVALID_SESSION_ID.equals(e.getMessage())) {
                if (!configurationRequestFailed.get()) {
                    Timber.e("logout required");
                    configurationRequestFailed.set(true);
                    App.getInstance().logout();
                    loadInitialConfiguration();
                } else {
                    Timber.e("getconfiguration request failed more than once, canceling request");
                    Timber.e(e);
                }
            } else {
                EventBus.getDefault().post(new InitialConfigurationLoadedEvent(null));
            }
        }
    }

    /**
     * Deep links at the bottom of the routing stack take priority over configured launch
     * parameters when online. A link counts only if its text contains "://", and the stack is
     * cleared once the link is taken.
     */
    private void checkLaunchParameters(OnPrepareLaunchParametersListener listener) {

        LaunchParameters launchParameters = getLaunchParameters().orElse(null);

        if (RequestHelper.isOnline() && !RoutingManager.isEmptyStack()) {
            Object linkObject = RoutingManager.getStackRouting().get(0);
            if (linkObject != null && linkObject.toString().indexOf("://") > -1) {
                launchParameters = new LaunchParameters();
                launchParameters.setLink(linkObject.toString());
                RoutingManager.clearStack();
            }
        }

        if (launchParameters != null) {
            String launchKey = launchParameters.getKey();
            // A non-empty launch key runs its routing only once. If the key is already stored,
            // routing is skipped; otherwise it is stored before routing.
            if (!TextUtils.isEmpty(launchKey)) {
                if (SharedPreffUtils.containLaunchPrefs(launchKey)) {
                    listener.onPrepared();
                    return;
                } else {
                    SharedPreffUtils.saveLaunchParamsPrefs(launchKey, true);
                }
            }

            if (!TextUtils.isEmpty(launchParameters.getLink())) {
                Uri linkUri = Uri.parse(launchParameters.getLink());
                if (isExternalObjectsScheme(linkUri)) {
                    loadObjectByUri(Uri.parse(launchParameters.getLink()).getAuthority(), listener);
                    return;
                } else {
                    RoutingManager.addRoute(linkUri);
                }
            } else if (!launchParameters.getObjects().isEmpty()) {
                // Without a link, only the first launch object is routed.
                RoutingManager.addRoute(launchParameters.getObjects().get(0));
            }
        }
        listener.onPrepared();
    }

    /**
     * Both a failed request and an unexpected item type are only logged. The finally block still
     * calls the listener, so the loaded event is posted either way.
     */
    private void loadObjectByUri(String contentId, OnPrepareLaunchParametersListener listener) {
        App.graph()
                .apiClient()
                .findObjectById(contentId, container -> {
                    try {
                        container.getData()
                                .getFirstItem()
                                .ifPresent(RoutingManager::addRoute);

                    } catch (DataRequestException | ClassCastException e) {
                        Timber.e(e);
                    } finally {
                        listener.onPrepared();
                    }
                });
    }

    /**
     * A null Uri or one without a scheme returns false. Scheme matching is an exact,
     * case-sensitive string comparison against the four listed schemes.
     */
    private boolean isExternalObjectsScheme(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        if (scheme == null) {
            return false;
        }
        switch (scheme) {
            case "video":
            case "episode":
            case "book":
            case "game":
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for a present object of video type whose checkVideoType("linear") is true.
     */
    public static boolean isLinearVideo(Optional<CODESContentObject> object) {
        return object.filter(ObjectType.VIDEO::isTypeFor)
                .map(Video.class::cast)
                .map(v -> v.checkVideoType("linear"))
                .orElse(false);
    }

    /**
     * Only non-null server fields replace current values, so anything the server omits keeps its
     * plist value. Services are set before sections, so section filtering sees the server's
     * services when it sent them.
     */
    private static void updateConfiguration(InitialConfigurationContent content, Configuration config) {
        if (content.routingProtocol != null) {
            config.setRoutingProtocol(content.routingProtocol);
        }
        if (content.requests != null) {
            config.setRequests(content.requests);
        }
        if (content.services != null) {
            config.setServices(content.services);
        }
        if (content.sections != null) {
            // The debug flag swaps in generated social sections in place of service filtering.
            if (Common.DEBUG_SOCIAL) {
                config.setSections(FakeContentHelper.createSocialSections(content.sections));
            } else {
                config.setSections(getEnabledSections(content.sections, config.getServices()));
            }
        }
        if (content.menu != null) {
            config.setMenu(content.menu);
        }
        if (content.authentication != null) {
            config.setAuthentication(content.authentication);
        }
        if (content.categories != null) {
            config.setCategories(content.categories);
        }
        if (content.scheme != null) {
            config.setScheme(content.scheme);
        }
        if (content.forms != null) {
            // The debug flag swaps in generated forms built from the received ones.
            if (Common.DEBUG_FORMS) {
                config.setForms(FakeContentHelper.createFakeForms(content.forms));
            } else {
                config.setForms(content.forms);
            }
        }

        if (content.getSocial() != null) {
            config.setSocial(content.getSocial());
        }
        if (content.getLaunchParameters() != null) {
            config.setLaunchParameters(content.getLaunchParameters());
        }
        if (content.getLevelLockEnabled() != null) {
            config.setLevelLockEnabled(content.getLevelLockEnabled());
        }
        if (content.getPassthroughParams() != null) {
            config.setPassthroughParams(content.getPassthroughParams());
        }
    }

    /**
     * The radio service is applied only when present. A positive DEBUG_API also forces radio on,
     * whether or not a service came.
     */
    private void processServices(InitialConfigurationContent content) {
        content.getRadioService().ifPresent(service -> {
            RadioServiceLiveData.instance().setService(service);
        });
        content.getVideoService().ifPresent(this::setVideoServiceParameters);

        if (Common.DEBUG_API > 0) {
            RadioServiceLiveData.instance().setRadioEnabled(true);
        }
    }

    /**
     * A max resolution of 0 becomes 720 before it is passed to the app.
     */
    private void setVideoServiceParameters(Service service) {
        int maxResolution = service.getMaxResolution();
        maxResolution = maxResolution == 0 ? DEFAULT_MAX_RESOLUTION : maxResolution;
        App.getInstance().setMaxVideoResolution(maxResolution);
        // This is read before setService, so it reflects whether a video service value existed
        // before this call. The linear player is published only when none existed.
        boolean valueReady = VideoServiceLiveData.instance().getValue() != null;
        VideoServiceLiveData.instance().setService(service);
        if (!valueReady) {
            LinearVideoLiveData.instance().setValue(
                    Optional.ofNullable(service)
                            .map(Service::getLinearPlayer)
                            .orElse(null));
        }
    }

    /**
     * Needs at least one section. A positive DEBUG_COLUMN forces column mode. Otherwise the first
     * section's items style must be "columns" (ignoring case), and the device must be neither a TV
     * nor in landscape.
     */
    public static boolean isColumnMode() {
        return !getSections().isEmpty() && (
                Common.DEBUG_COLUMN > 0
                        || ("columns".equalsIgnoreCase(getSections().get(0).getItemsStyle()) &&
                        !Common.isTV() && !Common.isLandscapeOrientation()));
    }

}
