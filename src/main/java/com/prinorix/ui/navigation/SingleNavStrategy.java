/*
 * Builds a drawer menu without section rows. setUpUI stores the activity and listener, copies
 * theme and constants values into fields, finds the drawer views and builds the menu once. It must
 * run before refreshMenu and the drawer calls, which use the views it looks up. refreshMenu clears
 * the row container and adds, top to bottom, an optional title, the profile or login row,
 * downloads, configured menu items, logout and a build-version line, with dividers between groups.
 * A row either routes its link and closes the drawer, or flips a stored boolean preference and
 * relabels itself. DrawerNavStrategy reuses the package-private fields and helpers to insert
 * section rows into the same sequence.
 */
package com.prinorix.ui.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

import timber.log.Timber;

public class SingleNavStrategy implements INavigationStrategy {

    /**
     * Context for inflating rows and reading strings; set in setUpUI.
     */
    protected FragmentActivity activity;
    /**
     * May be null; each use in these classes checks it first.
     */
    OnSectionChangeListener mChangedSectionListener;
    /**
     * Both views are looked up in setUpUI and stay null before it runs.
     */
    DrawerLayout drawerLayout;
    LinearLayout rootLinearLayout;

    /**
     * Boxed, so it is null until initTheme gives it a value with a false default.
     */
    Boolean sectionIconsEnabled;
    private FontManager.Font menuCellFont;
    private FontManager.Font menuTitleFont;
    /**
     * These theme values stay 0 until initTheme runs. A 0 color is fully transparent and a 0
     * height gives zero-height rows.
     */
    private int dividerColor = 0;
    private int menuBackgroundColor = 0;
    private int menuAccountCellBackgroundColor = 0;
    private int menuCellBackgroundColor = 0;
    int menuSectionTitleColor = 0;
    int defaultMenuRowHeight = 0;
    private int accountMenuRowHeight = 0;
    private int menuSectionDividerHeight = 0;

    /**
     * Fetched once when the object is built; initTheme and the row builders read these copies.
     */
    Optional<Theme> theme = ConfigurationManager.getTheme();
    Optional<Constants> constants = ConfigurationManager.getConstants();
    private int edgeMarginPx = 0;

    private int textColor;

    private boolean profileEnabled;
    private boolean socialNetworkEnabled;
    private boolean loginIconEnabled;
    private boolean roundCorners;
    private String platform;
    private boolean menuTitleEnabled;
    private boolean premiumEnabled;


    @Override
    public void setUpUI(AppCompatActivity activity, OnSectionChangeListener listener) {
        this.activity = activity;
        menuCellFont = App.graph().fontManager().getMenuCellFont();
        menuTitleFont = App.graph().fontManager().getMenuTitleFont();
        mChangedSectionListener = listener;
        // Must run before the drawer background is set and refreshMenu builds rows, since both
        // read the fields it fills.
        initTheme();
        platform = App.graph().configurationManager().getConfig().getNetwork().getPlatform();

        // Expects drawer_layout in the activity's content, so the activity must already show the
        // layout from getMainLayoutResId.
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Only open and close events reach the listener, using the parameter passed in here; slide
        // and state changes are ignored.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (listener != null) listener.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (listener != null) listener.onDrawerClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        rootLinearLayout = activity.findViewById(R.id.llMainDrawer);
        CODESViewUtils.setBackgroundColor(activity.findViewById(R.id.mainDrawer), menuBackgroundColor);
        // First build of the rows, once every field and view is in place.
        refreshMenu();
    }

    @Override
    public void goToSection(Section section) {
        // There is no current-section tracking here: every call reports onSectionSelected, never a
        // reselection.
        if (mChangedSectionListener != null) {
            mChangedSectionListener.onSectionSelected(section, 0);
        }
    }

    @Override
    public void goToGroup(Section section, int groupNo) {
        if (mChangedSectionListener != null) {
            mChangedSectionListener.onSectionSelected(section, groupNo);
        }
    }

    @Override
    public void openDrawer() {
        // Before setUpUI finds the drawer, this does nothing.
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public boolean closeDrawer() {
        // True only when the drawer was open and this call closed it; false when it was already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    @Override
    public void lockDrawer() {
        // The user can no longer open the drawer by gesture; unLockDrawer restores normal
        // gestures.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void unLockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Each value falls back to 0 or false when the theme or the constants are absent, so rows and
     * colors then take those defaults.
     */
    private void initTheme() {
        dividerColor = theme
                .map(Theme::getMenuSectionDividerColor)
                .orElse(0);
        menuSectionDividerHeight = theme
                .map(Theme::getMenuSectionDividerHeightPx)
                .orElse(0);
        menuBackgroundColor = theme
                .map(Theme::getMenuBackgroundColor)
                .orElse(0);
        menuAccountCellBackgroundColor = theme
                .map(Theme::getMenuAccountCellBackGroundColor)
                .orElse(0);
        menuCellBackgroundColor = theme
                .map(Theme::getMenuCellBackgroundColor)
                .orElse(0);
        menuSectionTitleColor = theme
                .map(Theme::getMenuSectionTitleColor)
                .orElse(0);
        defaultMenuRowHeight = theme
                .map(Theme::getMenuRowHeightPx)
                .orElse(0);
        accountMenuRowHeight = theme
                .map(Theme::getMenuAccountRowHeightPx)
                .orElse(0);
        sectionIconsEnabled = theme
                .map(Theme::getMenuSectionIconsEnabled)
                .orElse(false);
        edgeMarginPx = theme
                .map(Theme::getEdgeMarginPx)
                .orElse(0);
        textColor = theme
                .map(Theme::getTextColor)
                .orElse(0);
        profileEnabled = constants
                .map(Constants::isProfileEnabled)
                .orElse(false);
        socialNetworkEnabled = constants
                .map(Constants::isSocialNetworkEnabled)
                .orElse(false);
        loginIconEnabled = theme.map(Theme::isLoginIconEnabled)
                .orElse(false);
        roundCorners = theme.map(Theme::isRoundCorners)
                .orElse(false);
        menuTitleEnabled = theme.map(Theme::isMenuTitleEnabled)
                .orElse(false);
        premiumEnabled = constants
                .map(Constants::isPremiumEnabled)
                .orElse(false);
    }

    @Override
    public void refreshMenu() {
        rootLinearLayout.removeAllViews();
        // The title row appears only when the theme enables it.
        if (menuTitleEnabled) {
            initMenuTitleView();
        }
        // When the configuration uses device authentication, the login row is left out;
        // initLogoutView applies the same check.
        if (!ConfigurationManager.isDeviceAuthentication()) {
            initLoginView();
        }
        initDownloadsView();
        initListItems();
        initLogoutView();
        initVersionView();
    }

    private void initMenuTitleView() {
        TextView textView = new TextView(activity);
        // The title wraps its text height, centered, with the theme edge margin around it.
        textView.setLayoutParams(createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.menu_title);
        CODESViewUtils.setMargins(textView, edgeMarginPx);
        Utils.applyFont(textView, menuTitleFont);
        rootLinearLayout.addView(textView);
    }

    /**
     * Full-width strip using the theme's section divider height and color; both are 0 without a
     * theme, which makes it invisible.
     */
    View createDivider() {
        View view = new View(activity);
        view.setLayoutParams(createLayoutParams(menuSectionDividerHeight));
        view.setBackgroundColor(dividerColor);
        return view;
    }

    void initLoginView() {
        rootLinearLayout.addView(createProfileMenuItem());
        rootLinearLayout.addView(createDivider());
    }

    void initDownloadsView() {
        // Needs downloads enabled in the constants and a theme present; the icon name is passed
        // only when the theme turns downloads icons on.
        boolean checkDownloadsEnabled = constants.map(Constants::isDownloadsEnabled).orElse(false);
        boolean checkDownloadsIconEnabled = theme.map(Theme::isDownloadsIconEnabled).orElse(false);
        if (checkDownloadsEnabled && theme.isPresent()) {
            MenuItem menuItem = new MenuItem(checkDownloadsIconEnabled ? "section_downloads" : null,
                    activity.getString(R.string.downloads), RoutingManager.generateNavLink("downloads"), null);
            rootLinearLayout.addView(createMenuItem(menuItem));
            rootLinearLayout.addView(createDivider());
        }
    }

    void initListItems() {
        for (MenuItem item : ConfigurationManager.getMenuItems()) {
            // An item is skipped when its link contains "premium" while premium is off, or when it
            // lists platforms that exclude this app's network platform. Items without a platform
            // list show on every platform. For example, platforms [a, b] with platform c drops the
            // row.
            if ((item.getLink() != null && item.getLink().contains("premium") && !premiumEnabled) ||
                    (item.getPlatforms() != null && !item.getPlatforms().contains(platform))) {
                continue;
            }
            rootLinearLayout.addView(createMenuItem(item));
        }
        // One divider closes the whole item block; items inside it have none between them.
        rootLinearLayout.addView(createDivider());
    }

    private View createMenuItem(MenuItem menuItem) {
        View view = activity.getLayoutInflater().inflate(R.layout.item_drawer, null);
        view.setLayoutParams(createLayoutParams(defaultMenuRowHeight));
        fillMenuItem(view, menuItem);
        return view;
    }

    /**
     * Used for every kind of row: background, optional icon, title and click handling.
     */
    void fillMenuItem(View view, MenuItem menuItem) {
        view.setBackgroundColor(menuCellBackgroundColor);
        ImageView icon = view.findViewById(R.id.itemImageView);
        int iconResId = Utils.getDrawableResId(activity, menuItem.getIcon());
        // A 0 resource id means no drawable matched, so the image view keeps its inflated image
        // and size.
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
            // The icon becomes a square as wide and tall as a row.
            icon.getLayoutParams().width = defaultMenuRowHeight;
            icon.getLayoutParams().height = defaultMenuRowHeight;
        }
        updateTitle(view, menuItem);

        // DrawerNavStrategy later replaces this listener for section rows and clears it for
        // headers.
        view.setOnClickListener(v -> onClickItem(v, menuItem));
        CODESViewUtils.applyPressedEffect(view);
    }

    private void updateTitle(View view, MenuItem menuItem) {
        String title = Utils.getStringByName(view.getContext(), menuItem.getTitle());
        // Items with a setting key show its stored boolean, false by default, as an on or off
        // suffix, so the label matches the preference after each toggle.
        if (!TextUtils.isEmpty(menuItem.getSetting())) {
            if (SharedPreffUtils.getMenuPrefs(menuItem.getSetting(), false)) {
                title += view.getContext().getString(R.string.menu_setting_on);
            } else {
                title += view.getContext().getString(R.string.menu_setting_off);
            }
        }
        TextView textView = view.findViewById(R.id.tvTitle);
        title = Utils.getStringByName(textView.getContext(), title);
        textView.setText(title);
        Utils.applyFont(textView, menuCellFont);
    }

    /**
     * A link wins over a setting. A link routes and closes the drawer. Otherwise the setting is
     * flipped and only this row's title is redrawn, with no menu rebuild. An item with neither
     * does nothing.
     */
    private void onClickItem(View view, MenuItem menuItem) {
        String link = menuItem.getLink();
        String setting = menuItem.getSetting();
        if (!TextUtils.isEmpty(link)) {
            RoutingManager.route(link);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!TextUtils.isEmpty(setting)) {
            boolean value = SharedPreffUtils.getMenuPrefs(setting, false);
            SharedPreffUtils.saveMenuPrefs(setting, !value);
            updateTitle(view, menuItem);
        }
    }

    /**
     * A logged-out user always gets loginregister. A logged-in user gets profile, else user, else
     * loginregister, depending on the constants. For example, logged in with profile off and
     * social networks on gives the user link.
     */
    private String createProfileRouteLink() {
        String link;
        if (UserInfoLiveData.isLoggedIn()) {
            if (profileEnabled) {
                link = "profile";
            } else if (socialNetworkEnabled) {
                link = "user";
            } else {
                link = "loginregister";
            }
        } else {
            link = "loginregister";
        }
        return RoutingManager.generateNavLink(link);
    }

    private View createProfileMenuItem() {
        Timber.d("createProfileMenuItem");
        View view = activity.getLayoutInflater().inflate(R.layout.item_profile_drawer, null);
        // The row is 7 dp shorter than the theme's account row height.
        view.setLayoutParams(createLayoutParams(accountMenuRowHeight - Utils.convertDpToPixels(7)));
        view.setBackgroundColor(menuAccountCellBackgroundColor);
        ImageView icon = view.findViewById(R.id.itemImageView);
        RoundRectLayout imageLayout = view.findViewById(R.id.image_layout);
        // With social networks on, the corner radius is 80% of the account row height (a 100 px
        // row gives 80 px). Otherwise it is 10% (10 px) when round corners are on, and the layout
        // default if neither is set.
        if (socialNetworkEnabled) {
            imageLayout.setCornerRadius(accountMenuRowHeight * .8f);
        } else if (roundCorners) {
            imageLayout.setCornerRadius(accountMenuRowHeight * .1f);
        }
        // The 1 dp border in the text color is drawn only when social networks are enabled.
        if (socialNetworkEnabled) {
            imageLayout.setBorderPx(textColor, Utils.convertDpToPixels(1));
        }
        TextView userName = view.findViewById(R.id.tvTitle);
        Utils.applyFont(userName, menuCellFont);
        // An empty user name is treated as logged out: the row shows the login/register label,
        // plus the login icon with extra padding if the theme enables it.
        if (TextUtils.isEmpty(UserInfoLiveData.getUserName())) {
            if (loginIconEnabled) {
                view.setPadding(0, Utils.convertDpToPixels(3),
                        Utils.convertDpToPixels(10), Utils.convertDpToPixels(3));
                CODESViewUtils.setImage(icon, R.drawable.feature_authenticate);
            }
            userName.setText(R.string.login_register);
        } else {
            Context context = icon.getContext();

            // The avatar and name are bound through LiveData observers tied to the activity's
            // lifecycle, so they follow user info changes while the menu is shown. If the context
            // is not a LifecycleOwner, no observer is added and the row keeps its inflated
            // content.
            if (loginIconEnabled || socialNetworkEnabled) {
                if (context instanceof LifecycleOwner)
                    UserInfoLiveData.instance().observe((LifecycleOwner) context, userInfo -> updateProfileAvatar(icon, userInfo));
                CODESViewUtils.setMarginStart(userName, Utils.convertDpToPixels(10));
            }

            if (context instanceof LifecycleOwner)
                UserInfoLiveData.instance().observe((LifecycleOwner) context, userInfo -> updateProfileName(userName, userInfo));

        }

        // The link is computed at click time, so it reflects the login state and constants at that
        // moment; onClickItem then routes and closes the drawer.
        view.setOnClickListener(v -> onClickItem(v, new MenuItem(null, null, createProfileRouteLink(), null)));
        CODESViewUtils.applyPressedEffect(view);
        return view;
    }

    /**
     * Uses the screen name first, then the username, then the app name when both are empty or the
     * user info is null.
     */
    private void updateProfileName(TextView tvTitle, UserInfo userInfo) {
        String userName = null;
        if (userInfo != null) {
            userName = userInfo.getScreenName();
            if (TextUtils.isEmpty(userName)) {
                userName = userInfo.getUsername();
            }
        }
        if (TextUtils.isEmpty(userName)) {
            userName = activity.getString(R.string.app_name);
        }
        tvTitle.setText(userName);
    }

    private void updateProfileAvatar(ImageView icon, UserInfo userInfo) {
        String avatarLink = null;
        if (userInfo != null) {
            avatarLink = userInfo.getAvatar();
        }
        // Without an avatar link, the default avatar drawable is shown directly; with one, it
        // serves as the loading placeholder.
        if (!TextUtils.isEmpty(avatarLink)) {
            App.graph().imageManager().displayImageWithPlaceholder(avatarLink, icon, R.drawable.feature_avatar);
        } else {
            CODESViewUtils.setImage(icon, R.drawable.feature_avatar);
        }
    }

    void initLogoutView() {
        // Logout appears only while a user name is set and the configuration does not use device
        // authentication.
        if (!TextUtils.isEmpty(UserInfoLiveData.getUserName()) && !ConfigurationManager.isDeviceAuthentication()) {
            MenuItem menuItem = new MenuItem(null, activity.getString(R.string.logout), RoutingManager.generateNavLink("logout"), null);
            rootLinearLayout.addView(createMenuItem(menuItem));
            rootLinearLayout.addView(createDivider());
        }
    }

    void initVersionView() {
        TextView textView = new TextView(activity);
        textView.setLayoutParams(createLayoutParams(defaultMenuRowHeight));
        textView.setTextColor(textColor);
        // Half-transparent text in the theme text color marks this line as informational.
        textView.setAlpha(.5f);
        textView.setTypeface(App.graph().fontManager().getSecondaryFont().getTypeFace());
        textView.setTextSize(App.graph().fontManager().getSecondaryFont().getSize());
        // The build number is a fixed value formatted into the build_version string.
        textView.setText(String.format(activity.getString(R.string.build_version), 13518));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The padding is twice the edge margin on each side: a 16 px margin gives 32 px.
        textView.setPadding(2 * edgeMarginPx, 0, 2 * edgeMarginPx, 0);
        rootLinearLayout.addView(textView);
    }

    @NonNull
    protected ViewGroup.LayoutParams createLayoutParams(int height) {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * This strategy has no notification badge, so there is nothing to clear.
     */
    @Override
    public void clearNotificationBadge() {
        // NOOP
    }

    @Override
    public int getMainLayoutResId() {
        return R.layout.codes_main_drawer_activity;
    }
}
