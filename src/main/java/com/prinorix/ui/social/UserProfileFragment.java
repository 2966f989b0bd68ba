/*
 * Shows a user's profile. A header holds the avatar, banner, biography, category chips and the
 * post, follower and following counts, and the section items sit below it. The profile arrives in
 * one of two ways: a Section whose first header must be a user, or a user or user id in the
 * arguments, which starts a request for that user's section. Either way, setUpContent then copies
 * the header user into userInfo and userId, and the follow, edit and upload steps read them from
 * there. When the header user is the signed-in user, the screen observes the shared
 * UserInfoLiveData, shows edit controls instead of Follow, and lets the avatar and banner be
 * cropped and uploaded; typePickedImage carries the chosen kind across the crop activity. Follow
 * taps change the local flag and counters only after the server replies.
 */
package com.prinorix.ui.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.routing.custom.SpannableObject;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Acts as its own listener for app bar scroll offsets, for view clicks (onClick below) and for
 * links inside the biography text.
 */
public class UserProfileFragment extends BaseHeaderSectionFragment
        implements AppBarLayout.OnOffsetChangedListener, Utils.OnClickSpannableListener {

    public static final String TAG = "UserProfileFragment";

    /**
     * Argument keys. onCreate prefers a full user under KEY_USER and uses the plain id under
     * KEY_USER_ID only when no user was stored.
     */
    private static final String KEY_USER = "key_user";
    private static final String KEY_USER_ID = "UserId";
    /**
     * A biography longer than this many lines is clamped to it and the More view is shown; see
     * updateUserInfo.
     */
    private static final int USER_BIO_MAX_LINES = 6;
    private static final int MAX_CATEGORY_COUNT = 3;

    private UserInfo userInfo;
    private AppBarLayout appBarLayout;
    private TextView detailsView;
    private ViewGroup categoriesView;
    private TextView followView;
    private ImageView editProfileButton;
    private ImageView editBannerView;
    private ImageView editAvatarView;
    private TextView showMoreView;
    private TextView postsValueView;
    private TextView followersValueView;
    private TextView followingValueView;
    private String userId;
    /**
     * Which image the crop activity is picking, "avatar" or "background". It is set just before
     * the crop starts and reset to null once its result arrives, so onActivityResult can choose
     * the matching upload call.
     */
    private String typePickedImage = null;

    /**
     * Read from the theme in onCreate, 0 when there is no theme; used as the width of the white
     * border around the avatar.
     */
    protected int dividerHeightPx;

    public static UserProfileFragment newInstance(@NonNull String userId) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_USER_ID, userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static UserProfileFragment newInstance(@NonNull UserInfo userInfo) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_USER, userInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static UserProfileFragment newInstance(Section section, int dataIndex) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putInt("group_index", dataIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dividerHeightPx = theme.map(Theme::getDividerHeightPx).orElse(0);

        Bundle args = getArguments();
        if (args != null) {
            // A stored user takes priority, and its own id is used in place of any id argument.
            userInfo = (UserInfo) args.getSerializable(KEY_USER);
            if (userInfo != null) {
                userId = userInfo.getId();
            } else {
                userId = args.getString(KEY_USER_ID);
            }
        }

        // Marks the header user with the "profile" display type. updateFollowLabel and both image
        // pickers enable edit features only for a user carrying that type, so this must happen
        // before they run.
        getUserInfoFromHeader().ifPresent(header -> header.setDisplayType("profile"));

        AnalyticsManager.logEvent(R.string.event_user_profile_viewed);
    }

    private Optional<UserInfo> getUserInfoFromHeader() {
        // Only the first header is considered. A null section, a null header list or an empty list
        // gives an empty result. A first header that is not a USER object also gives empty; later
        // headers are never searched.
        return Optional.ofNullable(section)
                .map(Section::getHeaders)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .findFirst()
                .filter(ObjectType.USER::isTypeFor)
                .map(codesContentObject -> (UserInfo) codesContentObject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onUpdateToolBar();

        appBarLayout = view.findViewById(R.id.main_appbar);
        View headerContainerView = view.findViewById(R.id.headerContainerView);
        detailsView = view.findViewById(R.id.detailsView);
        categoriesView = view.findViewById(R.id.categoriesView);
        followView = view.findViewById(R.id.followView);
        editProfileButton = view.findViewById(R.id.edit_profile_button);
        editBannerView = view.findViewById(R.id.editBannerView);
        editAvatarView = view.findViewById(R.id.editAvatarView);
        showMoreView = view.findViewById(R.id.moreDetailsView);

        CODESViewUtils.setVisibility(userNameView, View.GONE);
        initLabelTextView(view, R.id.postsLabelView);
        initLabelTextView(view, R.id.followersLabelView);
        initLabelTextView(view, R.id.followingLabelView);

        postsValueView = initValueTextView(view, R.id.postsValueView);
        followersValueView = initValueTextView(view, R.id.followersValueView);
        followingValueView = initValueTextView(view, R.id.followingValueView);

        Utils.applyFont(detailsView, secondaryFont);
        Utils.applyFontWithSize(followView, primaryFont, secondaryFont.getSize());
        Utils.applyFontWithSize(showMoreView, primaryFont, errorFont.getSize());

        CODESViewUtils.setMargins(detailsView, edgeMarginPx, edgeMarginPx, edgeMarginPx, 0);
        CODESViewUtils.setMargins(editBannerView, edgeMarginPx);
        CODESViewUtils.setMargins(editProfileButton, edgeMarginPx);
        CODESViewUtils.setMargins(followView, edgeMarginPx);
        CODESViewUtils.setMargins(showMoreView, edgeMarginPx, edgeMarginPx, edgeMarginPx, 0);

        followView.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(followView);

        RoundRectLayout imageLayout = view.findViewById(R.id.imageLayout);
        // A corner radius of half the image size turns the rounded rectangle into a circle.
        imageLayout.setCornerRadius(getResources().getDimension(R.dimen.user_profile_image_size) * 0.5f);
        imageLayout.setBorderPx(Color.WHITE, dividerHeightPx);

        followView.setTextColor(appColor);

        showMoreView.setTextColor(appColor);

        // Picks the colour opposite to the text: dark text gets a white header, light text a black
        // one. The More view's gradient runs from this colour at half alpha to fully opaque, so it
        // blends into the header.
        int gradientColor = Utils.isDark(textColor) ? Color.WHITE : Color.BLACK;
        headerContainerView.setBackgroundColor(gradientColor);
        showMoreView.setBackground(DrawableUtils.getGradientDrawable(Utils.adjustAlpha(gradientColor, .5f),
                Utils.adjustAlpha(gradientColor, 1), false));

        // Paired with the removal in onDestroyView.
        appBarLayout.addOnOffsetChangedListener(this);

        editProfileButton.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(editProfileButton);
        avatarView.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(avatarView);
        showMoreView.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(showMoreView);

        // There are three start paths. A section that is already present is shown at once;
        // otherwise a non-empty id fetches it; with neither, the header stays unfilled.
        if (section != null) {
            updateTitle();
            setUpContent();
            // Only the signed-in user's own profile follows UserInfoLiveData, so changes pushed to
            // it redraw the header. The observer is bound to the view lifecycle and stops when the
            // view is destroyed.
            getUserInfoFromHeader().filter(userInfo -> UserInfoLiveData.isCurrentUser(userInfo.getUid()))
                    .ifPresent(userInfo ->
                            UserInfoLiveData.instance()
                                    .observe(getViewLifecycleOwner(), this::updateUserInfo));

        } else if (!TextUtils.isEmpty(userId)) {
            sendRequest();
        }

        View backgroundContainer = view.findViewById(R.id.backgroundContainer);
        if (backgroundContainer != null) {
            // 16:9 banner
            CODESViewUtils.adjustHeight(backgroundContainer, 1.7777778f);
        }
    }

    /**
     * Fills the header from one user. It is called from setUpContent and, for the own profile, on
     * every live-data change. Each part (social, meta, gamification) is skipped when the user
     * lacks it, and a null user changes nothing.
     */
    private void updateUserInfo(UserInfo info) {
        if (info == null) {
            return;
        }
        info.getSocial().ifPresent(social -> {
            // The line limit is lifted before the text is set, so the posted check counts the full
            // biography's lines and not an earlier clamp. The check is posted because the line
            // count is known only after layout. For example, 9 lines clamps to 6 and shows More,
            // while 4 lines hides More.
            detailsView.setMaxLines(Integer.MAX_VALUE);
            detailsView.setText(createBiography(info.getScreenName(), social.getBiography()));
            detailsView.post(() -> {
                if (detailsView.getLineCount() > USER_BIO_MAX_LINES) {
                    detailsView.setMaxLines(USER_BIO_MAX_LINES);
                    showMoreView.setVisibility(View.VISIBLE);
                } else {
                    showMoreView.setVisibility(View.GONE);
                }
            });
            postsValueView.setText(social.getNumPosts());
            followersValueView.setText(social.getNumFollowers());
            followingValueView.setText(social.getNumFollowing());
        });

        info.getMeta().ifPresent(meta -> initCategories(meta.getCategories()));

        info.getGamification().ifPresent(gamification -> pointsValueView.setText(gamification.getPoints()));

        updateAvatar(info.getAvatar());
        updateBackground(info.getBackground());
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the view goes, so the app bar keeps no reference to this
        // fragment. appBarLayout is still null if the view was never created.
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
        super.onDestroyView();
    }

    private void updateTitle() {
        getUserInfoFromHeader().ifPresent(userInfo -> {
            // The toolbar title becomes the username and is redrawn at once.
            title = userInfo.getUsername();
            onUpdateToolBar();
        });
    }

    private void sendRequest() {
        // The progress shown here is hidden in the finally block of onDataReceived, on success and
        // on failure alike.
        showProgress();
        App.graph().apiClient().getUserSection(userId, this::onDataReceived);
    }

    private void onDataReceived(ResponseContainer<SectionContent> responseContainer) {
        try {
            // getData throws DataRequestException for a failed request, which is only printed. A
            // null section also leaves the screen unchanged.
            Section newSection = responseContainer.getData();
            if (newSection != null) {
                this.section = newSection;
                updateTitle();
                // The header is filled either way; setUpContent builds the content only when the
                // section has items.
                setUpContent();
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        } finally {
            hideProgress();
        }
    }

    @Override
    protected void setUpContent() {
        // The header user replaces any user taken from the arguments, so userInfo and userId match
        // the header from here on. updateFollowLabel reads userInfo, so the assignment must come
        // first.
        getUserInfoFromHeader().ifPresent(userInfo -> {
            this.userInfo = userInfo;
            this.userId = userInfo.getId();
            updateUserInfo(userInfo);
            updateFollowLabel();
        });
        // A null section or a null item list counts as having no items.
        List<?> items = section != null ? section.getItems() : null;
        if (items != null && !items.isEmpty()) {
            super.setUpContent();
        }
    }

    private Spannable createBiography(@NonNull String screenName, @NonNull String biography) {
        // Links in the biography are coloured with postStatusAttributeColor, and their clicks go
        // to onClickSpannableLink on this fragment.
        return StringUtils.makeSpannable(StringUtils.createBiography(screenName, biography), this,
                postStatusAttributeColor);
    }

    /**
     * Needs userInfo to be set. Edit controls appear only when the user matches the signed-in user
     * by primary id and is marked "profile". Every other case shows Follow, which reads Unfollow
     * when the social data says the user is already followed; with no social data its text is left
     * unchanged.
     */
    private void updateFollowLabel() {
        if (UserInfoLiveData.isCurrentUser(userInfo.getPrimaryId()) &&
                userInfo.isDisplayType("profile")) {
            followView.setVisibility(View.GONE);
            editProfileButton.setVisibility(View.VISIBLE);
            editBannerView.setVisibility(View.VISIBLE);
            editAvatarView.setVisibility(View.VISIBLE);

            CODESViewUtils.applyPressedEffect(headerBackgroundView);

            // Places the edit icon on the avatar's rim; see getEditAvatarIconPosition.
            PointF avatarIconPosition = getEditAvatarIconPosition();
            editAvatarView.setX(avatarIconPosition.x);
            editAvatarView.setY(avatarIconPosition.y);

        } else {
            editProfileButton.setVisibility(View.GONE);
            editBannerView.setVisibility(View.GONE);
            editAvatarView.setVisibility(View.GONE);
            followView.setVisibility(View.VISIBLE);

            userInfo.getSocial().ifPresent(social -> followView.setText(
                    getString(social.isFollowing() ? R.string.unfollow : R.string.follow)));
        }
    }

    private void initCategories(List<CODESCategory> categories) {
        // An empty list returns at once and leaves the categories row as it was.
        if (categories.isEmpty()) {
            return;
        }

        categoriesView.setVisibility(View.VISIBLE);
        // Width for three chips sharing the screen. Each chip has a left margin, plus one more
        // margin is left at the right edge, four in all. For example, a 1080 px screen with 16 px
        // margins gives (1080 - 64) / 3 = 338 px per chip.
        int viewWidth = (getResources().getDisplayMetrics().widthPixels - edgeMarginPx * 4) / 3;
        int viewHeight = getResources().getDimensionPixelSize(R.dimen.user_category_view_height);
        // A radius of half the chip height gives pill-shaped ends.
        float bgRadius = viewHeight * 0.5f;

        for (CODESCategory category : categories) {
            TextView tv = new TextView(getContext());
            tv.setText(category.getName());
            tv.setBackground(DrawableUtils.getRoundDrawable(appColor, bgRadius));
            Utils.applyFontWithSize(tv, primaryFont, errorFont.getSize());
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            CODESViewUtils.applyPressedEffect(tv);
            tv.setOnClickListener(view -> {
                // A tap while the header is collapsed (chips dimmed) only expands it; a tap with
                // the header fully open routes to the category.
                if (!isHeaderExpanded()) {
                    appBarLayout.setExpanded(true);
                } else {
                    RoutingManager.route(category);
                }
            });

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(viewWidth, viewHeight);
            layoutParams.setMargins(edgeMarginPx, edgeMarginPx, 0, edgeMarginPx);
            categoriesView.addView(tv, layoutParams);
        }
    }

    /**
     * {@link View.OnClickListener}
     */
    @Override
    public void onClick(View view) {
        // getContext can be null after detaching; the instanceof checks below then skip opening a
        // list.
        Context context = getContext();

        switch (view.getId()) {
            case R.id.followView:
                toggleFollow();
                break;

            // The label and the number both open the list, and it opens only when the host is
            // CODESMainActivity.
            case R.id.followingLabelView:
            case R.id.followingValueView:
                if (context instanceof CODESMainActivity) {
                    ((CODESMainActivity) context).openAsChildFragment(FollowFragment.newInstance(userInfo,
                            FollowFragment.DisplayType.FOLLOWING), null);
                }
                break;

            case R.id.followersLabelView:
            case R.id.followersValueView:
                if (context instanceof CODESMainActivity) {
                    ((CODESMainActivity) context).openAsChildFragment(FollowFragment.newInstance(userInfo,
                            FollowFragment.DisplayType.FOLLOWERS), null);
                }
                break;

            // Collapses the header so the posts below get the screen.
            case R.id.postsLabelView:
            case R.id.postsValueView:
                if (appBarLayout != null) {
                    appBarLayout.setExpanded(false);
                }
                break;

            case R.id.moreDetailsView:
                openMoreDetails();
                break;

            case R.id.pointsLabelView:
            case R.id.pointsValueView:
                RoutingManager.routeToNav("leaderboard");
                break;

            case R.id.edit_profile_button:
                RoutingManager.route(new Uri.Builder()
                        .scheme("form")
                        .authority("profile_edit")
                        .build());
                break;

            // Each picker checks on its own that this is the signed-in user's own profile, so on
            // other profiles these taps do nothing.
            case R.id.headerBackgroundView:
                selectBackgroundImage();
                break;

            case R.id.avatarView:
                selectAvatarImage();
                break;
        }
    }

    private void openMoreDetails() {
        // Reads the profile being viewed, so the text shown comes from that user; the signed-in
        // user's own profile reads the live data, which follows edits made elsewhere.
        UserInfo userInfo = UserInfoLiveData.isCurrentUser(this.userInfo) ? UserInfoLiveData.instance().getValue() : this.userInfo;
        if (userInfo != null) {
            userInfo.getSocial().ifPresent(social -> {
                RoutingManager.route(new SpannableObject(userInfo.getScreenName(),
                        StringUtils.createBiography(userInfo.getScreenName(), social.getBiography())));
            });
        }
    }

    private void selectBackgroundImage() {
        // Runs only for the signed-in user's own "profile" user and with a context. The crop is
        // locked to 16:9, matching the banner height set in onViewCreated, and asks for 1920x1080
        // JPEG output.
        if (userInfo != null && userInfo.isDisplayType("profile") &&
                UserInfoLiveData.isCurrentUser(userInfo) && getContext() != null) {
            typePickedImage = "background";
            CropImage.activity().setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setAspectRatio(16, 9)
                    .setRequestedSize(1920, 1080)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .start(getContext(), this);
        }
    }

    private void selectAvatarImage() {
        // Same guard as the banner picker. The crop is an oval locked to 1:1 and asks for
        // 1280x1280 JPEG output.
        if (userInfo != null && userInfo.isDisplayType("profile") &&
                UserInfoLiveData.isCurrentUser(userInfo) && getContext() != null) {
            typePickedImage = "avatar";
            CropImage.activity().setCropShape(CropImageView.CropShape.OVAL)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(1280, 1280)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .start(getContext(), this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop library's request code is handled here; other codes go to super alone.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A successful crop uploads the file at the result's path, a crop error is logged, and
            // a cancel does nothing. typePickedImage is cleared after all three.
            if (resultCode == Activity.RESULT_OK) {
                uploadImage(result.getUri().getPath(), typePickedImage);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Timber.e(result.getError());
            }
            typePickedImage = null;
        }
    }

    private void uploadImage(String imageUri, String type) {
        Timber.d("ImageUri: %s, type: %s", imageUri, type);

        // The file name uses the signed-in user's primary id, or "0" when there is none, plus the
        // current time in milliseconds. For example, type avatar with id 42 gives avatar_42_, then
        // those milliseconds, then .jpg. A type other than avatar or background uploads nothing.
        UserInfo userInfo = UserInfoLiveData.instance().getValue();
        String userId = userInfo != null ? userInfo.getPrimaryId() : "";
        String timestamp = String.valueOf(System.currentTimeMillis());
        String name = String.format(Locale.getDefault(), "%1$s_%2$s_%3$s.jpg", type,
                TextUtils.isEmpty(userId) ? "0" : userId, timestamp);

        if ("avatar".equalsIgnoreCase(type)) {
            App.graph().apiClient().uploadAvatar(new File(imageUri), name, this::onAvatarUploaderResult);

        } else if ("background".equalsIgnoreCase(type)) {
            App.graph().apiClient().uploadProfileBackground(new File(imageUri), name,
                    this::onBackgroundUploaderResult);
        }
    }

    /**
     * On success, the first returned user's avatar is shown here and pushed to UserInfoLiveData,
     * so observers of it get the new image. An empty list changes nothing, although success is
     * still logged.
     */
    private void onAvatarUploaderResult(ContentResponseContainer<UserInfo> responseContainer) {
        try {
            List<UserInfo> users = responseContainer.getData().getObjects();
            if (!users.isEmpty()) {
                updateAvatar(users.get(0).getAvatar());
                UserInfoLiveData.instance().updateAvatarUrl(users.get(0).getAvatar());
            }
            Timber.d("Avatar uploaded successful");
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the avatar handler, but for the banner image and its URL in the live data.
     */
    private void onBackgroundUploaderResult(ContentResponseContainer<UserInfo> responseContainer) {
        try {
            List<UserInfo> users = responseContainer.getData().getObjects();
            if (!users.isEmpty()) {
                updateBackground(users.get(0).getBackground());
                UserInfoLiveData.instance().updateBackgroundUrl(users.get(0).getBackground());
            }
            Timber.d("Profile background uploaded successful");
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns where the edit icon's top-left corner must go so that its centre lies on the avatar
     * circle at 225 degrees. Because screen y grows downward, that point is the upper left. The
     * cosine and sine of 225 degrees are both about -0.707, so with radius 50 and icon size 24
     * each coordinate is 50 - 35.36 - 12 = 2.64.
     */
    private PointF getEditAvatarIconPosition() {
        float iconSize = getResources().getDimension(R.dimen.edit_image_size);
        float radius = getResources().getDimension(R.dimen.user_profile_image_size) * 0.5f;
        double angle = Math.toRadians(225);
        float pointX = (float) (radius + radius * Math.cos(angle)) - iconSize * 0.5f;
        float pointY = (float) (radius + radius * Math.sin(angle)) - iconSize * 0.5f;
        return new PointF(pointX, pointY);
    }

    private void toggleFollow() {
        // A signed-out user only gets a toast. Otherwise the call is chosen from the local
        // isFollowing flag, which does not change until the reply arrives. With no social data,
        // nothing is sent.
        if (!UserInfoLiveData.isLoggedIn()) {
            DialogUtils.showShortToast(getContext(), R.string.follow_login);
        } else {
            userInfo.getSocial().ifPresent(social -> {
                if (social.isFollowing()) {
                    App.graph().apiClient().unFollowUser(userId, response -> onFollowDataReceived(response, false));
                } else {
                    App.graph().apiClient().followUser(userId, response -> onFollowDataReceived(response, true));
                }
            });
        }
    }

    private void onFollowDataReceived(ResponseContainer<BooleanContent> responseContainer, boolean isFollowing) {
        try {
            // getData is called only so that a failed reply throws DataRequestException and skips
            // the local update below.
            responseContainer.getData();
            userInfo.getSocial().ifPresent(social -> {
                // The local flag takes the state that the request asked for, a reply that finds it
                // already set is skipped, and the counters follow that state.
                if (social.isFollowing() == isFollowing) {
                    return;
                }
                social.setFollowing(isFollowing);

                if (isFollowing) {
                    // The signed-in user's following count and this user's follower count move
                    // together, one step in the same direction.
                    UserInfoLiveData.instance().incrementFollowing();
                    followersValueView.setText(social.incrementNumFollowers());
                } else {
                    UserInfoLiveData.instance().decrementFollowing();
                    followersValueView.setText(social.decrementNumFollowers());
                }

                // Redraws the button text as Follow or Unfollow.
                updateFollowLabel();
            });
        } catch (DataRequestException e) {
            e.printStackTrace();
        }

    }

    /************************************************************************/
    /** OnOffsetChangedListener                                             */
    /************************************************************************/
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Chips are fully opaque only while the header is fully open; any scroll dims them to
        // half, which matches their tap rule in initCategories.
        if (categoriesView != null) {
            categoriesView.setAlpha(isHeaderExpanded() ? 1f : 0.5f);
        }
    }

    public boolean isHeaderExpanded() {
        // The app bar's bottom equals its height only when its top is at 0, that is, unscrolled.
        // For example, height 600 scrolled up by 200 gives bottom 400 and a difference of 200, so
        // the header is not expanded. This returns false before the view exists.
        return appBarLayout != null && (appBarLayout.getHeight() - appBarLayout.getBottom()) == 0;
    }

    @Override
    public void onClickSpannableLink(String link) {
        // Links are not handled on this screen
    }
}
