/*
 * Shows the leaderboard screen. A header shows the logged-in user's name, avatar, background and
 * points above section content that is either already set or fetched from the API. The view
 * fields, font, margin, theme and section come from BaseHeaderSectionFragment. The header bar is
 * shown only for a logged-in user and then follows UserInfoLiveData for the life of the view.
 * Tapping the header background routes to that user's profile.
 */
package com.prinorix.ui.social;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;

public class LeaderBoardFragment extends BaseHeaderSectionFragment {

    public LeaderBoardFragment() {
    }

    public static LeaderBoardFragment newInstance() {
        return new LeaderBoardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged once each time the fragment is created, not again when only its view is
        // recreated.
        AnalyticsManager.logEvent(R.string.event_leader_board_screen_loaded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no section yet, the title stays as it is until onDataReceived sets it from the
        // response.
        if (section != null) {
            title = section.getTitle();
        }
        onUpdateToolBar();

        theme.ifPresent(theme -> {
            if (getContext() != null) {
                String appBackground = theme.getAppBackground(getContext());
                if (appBackground != null) {
                    Utils.setBackground(getContext(), view, appBackground);
                }
            }

            // The avatar frame is rounded and bordered only when a theme is present, because this
            // code runs inside the theme callback.
            RoundRectLayout roundRectLayout = view.findViewById(R.id.imageLayout);
            // The radius is half the profile image size: a 96 px image gives a 48 px radius, which
            // turns a 96 px square frame into a circle.
            float cornerRadius = getResources().getDimension(R.dimen.user_profile_image_size) * 0.5F;
            roundRectLayout.setCornerRadius(cornerRadius);
            roundRectLayout.setBorderPx(Color.WHITE, theme.getDividerHeightPx());
        });

        View mainAppBar = view.findViewById(R.id.main_appbar);

        // The login state is read once per view, so a later login or logout does not change the
        // bar's visibility until the view is created again.
        boolean loggedIn = UserInfoLiveData.isLoggedIn();
        if (loggedIn) {
            mainAppBar.setVisibility(View.VISIBLE);
            updateHeaderView(view);
            // Bound to the view lifecycle, so the observer is removed with the view and a
            // recreated view does not add a second one.
            UserInfoLiveData.instance().observe(getViewLifecycleOwner(), this::updateUserInfo);
        } else {
            mainAppBar.setVisibility(View.GONE);
        }

        if (section == null) {
            sendRequest();
        } else {
            setUpContent();
        }
    }

    /**
     * Runs for each UserInfo value the LiveData delivers. The points text changes only when
     * gamification data is present; otherwise it keeps its previous text.
     */
    private void updateUserInfo(UserInfo userInfo) {
        userNameView.setText(userInfo.getScreenName());
        updateAvatar(userInfo.getAvatar());
        updateBackground(userInfo.getBackground());

        userInfo.getGamification()
                .ifPresent(gamification -> pointsValueView.setText(gamification.getPoints()));
    }

    private void sendRequest() {
        showProgress();
        App.graph().apiClient().getLeaderBoardSection(this::onDataReceived);
    }

    /**
     * Unlike the hashtag and post screens, this sets the title and toolbar directly, without
     * checking for a view. Errors are logged, and progress is hidden in the finally block.
     */
    private void onDataReceived(ResponseContainer<SectionContent> response) {
        try {
            Section section = response.getData();
            if (section != null) {
                this.section = section;
                title = section.getTitle();
                onUpdateToolBar();
                if (section.getItems() != null && !section.getItems().isEmpty()) {
                    setUpContent();
                }
            }
        } catch (DataRequestException ignore) {
            ignore.printStackTrace();
        } finally {
            hideProgress();
        }
    }

    private void updateHeaderView(View view) {
        float smallAvatarSizePx = getResources().getDimension(R.dimen.user_profile_small_image_size);
        // The cap adds the small avatar size, the font size converted from dp and three edge
        // margins: a 120 px avatar, a font converting to 48 px and a 24 px margin give 120 + 48 +
        // 72 = 240 px.
        int maxHeight = (int) smallAvatarSizePx
                + Utils.convertDpToPixels(primaryFont.getSize())
                + edgeMarginPx * 3;
        headerBackgroundView.setMaxHeight(maxHeight);

        Utils.applyFont(userNameView, primaryFont);
        // Gives the name a top margin of half the edge margin.
        CODESViewUtils.setMargins(userNameView, 0, edgeMarginPx / 2, 0, 0);
        userNameView.setTextColor(Color.WHITE);

        View profileHeaderGradient = view.findViewById(R.id.profileBackgroundGradient);
        if (profileHeaderGradient != null) {
            // Five of the eight stops are transparent, so the darkening sits only in the last
            // three stops, ending at solid black behind the white name text.
            GradientDrawable gradient = DrawableUtils.getGradientDrawable(
                    new int[]{
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            0x11000000,
                            0x88000000,
                            Color.BLACK
                    },
                    false);
            profileHeaderGradient.setBackground(gradient);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this adds the header case.
        super.onClick(v);

        int id = v.getId();
        switch (id) {
            case R.id.headerBackgroundView: {
                if (getContext() != null) {
                    // With no UserInfo value held, the route is still taken, but with an empty id.
                    UserInfo userInfo = UserInfoLiveData.instance().getValue();
                    RoutingManager.route("user", userInfo != null ? userInfo.getPrimaryId() : "");
                }
                break;
            }
        }
    }
}
