/*
 * Binds one user entry in a list. The constructor finds its views once and sets their fonts,
 * colours, margins and a square avatar size. For each bound item, update hides the points label,
 * follow button and post count, then shows the one that fits the item's display type: "leader",
 * "follow_list" or any other. In the follow-list case, a click calls toggleFollow. It sends a
 * follow or unfollow request, and a successful reply flips the item's social state, moves the
 * current user's following count and relabels the button through updateSocialButton.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class UserViewHolder extends BaseItemViewHolder {

    /**
     * These labels rely on itemView already being set: field initializers run only after the super
     * constructor has returned.
     */
    private final String followText = itemView.getContext().getString(R.string.follow);
    private final String unFollowText = itemView.getContext().getString(R.string.unfollow);
    private ImageView avatarView;
    private TextView userNameView;
    private TextView userScreenNameView;
    private TextView countPostsView;
    private TextView followView;
    private TextView pointsView;

    public UserViewHolder(Arguments args) {
        super(args.setType(HolderType.USER));
        CODESViewUtils.setBackgroundColor(itemView.findViewById(R.id.item_layout), postBackgroundColor);

        avatarView = itemView.findViewById(R.id.userImageView);
        userNameView = itemView.findViewById(R.id.userNameView);
        userScreenNameView = itemView.findViewById(R.id.userScreenNameView);
        countPostsView = itemView.findViewById(R.id.countPostsView);
        followView = itemView.findViewById(R.id.followView);
        pointsView = itemView.findViewById(R.id.pointsView);

        Utils.applyFont(userNameView, fontManager.getPrimaryFont(), postStatusAttributeColor);
        Utils.applyFont(userScreenNameView, fontManager.getSecondaryFont());
        Utils.applyFont(countPostsView, fontManager.getSecondaryFont());
        // With a zero radius the image layout keeps its layout-defined corners and margins; any
        // other value rounds it and applies edgeMarginPx as its margin.
        if (userImagePercentRadius != 0) {
            RoundRectLayout imageLayout = itemView.findViewById(R.id.imageLayout);
            imageLayout.setCornerRadius(userImagePercentRadius);
            CODESViewUtils.setMargins(imageLayout, edgeMarginPx);
        }

        FontManager.Font primaryFont = fontManager.getPrimaryFont();
        addEndMargin(followView, edgeMarginPx);
        addEndMargin(pointsView, edgeMarginPx);
        // The follow and points labels use the primary typeface at the secondary font's size.
        Utils.applyFontWithSize(followView, primaryFont, fontManager.getSecondaryFont().getSize());
        followView.setTextColor(appColor);
        Utils.applyFontWithSize(pointsView, primaryFont, fontManager.getSecondaryFont().getSize());
        pointsView.setTextColor(primaryFont.getColor());

        updateAvatarDimensions(avatarView);
    }

    private void updateAvatarDimensions(View view) {
        // The size is 1.2 times the secondary font size, times 3, so 3.6 times that size; for
        // example, 14 gives 50.4 dp, converted to pixels and used for both width and height.
        float avatarSize = (fontManager.getSecondaryFont().getSize() + fontManager.getSecondaryFont().getSize() * 0.2f) * 3;

        int heightDp = Utils.convertDpToPixels(avatarSize);
        view.getLayoutParams().width = heightDp;
        view.getLayoutParams().height = heightDp;
    }

    /**
     * The cast needs the view's parent to supply MarginLayoutParams; any other params type throws
     * ClassCastException.
     */
    private void addEndMargin(View v, int marginInDp) {
        ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).setMarginEnd(marginInDp);
    }

    @Override
    public void update(int position, CODESContentObject objectItem, Row currRow) {
        super.update(position, objectItem, currRow);

        // An item that is not a UserInfo gets only the base binding from super.update.
        if (!(objectItem instanceof UserInfo)) {
            return;
        }

        UserInfo userInfo = (UserInfo) objectItem;

        userNameView.setText(userInfo.getUsername());
        userScreenNameView.setText(userInfo.getScreenName());

        imageManager.displayImageWithPlaceholder(userInfo.getAvatar(), avatarView, R.drawable.profile_placeholder);

        // Holders are reused across items, so every optional view starts hidden and each branch
        // below shows only what it needs.
        pointsView.setVisibility(View.GONE);
        followView.setVisibility(View.GONE);
        countPostsView.setVisibility(View.GONE);
        userScreenNameView.setVisibility(View.VISIBLE);

        // The points label appears only when gamification data is present, but the screen name is
        // hidden in this branch either way.
        if (userInfo.isDisplayType("leader")) {
            userInfo.getGamification().ifPresent(gamification ->  {
                pointsView.setText(gamification.getPoints());
                pointsView.setVisibility(View.VISIBLE);
            });
            userScreenNameView.setVisibility(View.GONE);
        } else if (userInfo.isDisplayType("follow_list")) {
            // The signed-in user's own entry gets no follow button.
            boolean isCurrentUser = UserInfoLiveData.isCurrentUser(userInfo);
            if (!isCurrentUser) {
                followView.setVisibility(View.VISIBLE);
                updateSocialButton(userInfo);

                // The listener is replaced on each binding, so a click always acts on the item
                // bound last.
                followView.setOnClickListener(view -> toggleFollow(userInfo));
                CODESViewUtils.applyPressedEffect(followView);
            }
        } else {
            userInfo.getSocial().ifPresent(social -> {
                // The count shows only when it is above zero; the plural form comes from the int
                // count, while the number printed is the getNumPosts value.
                if (social.getPostsInt() > 0) {
                    String posts = countPostsView.getContext().getResources().getQuantityString(R.plurals.posts_count, social.getPostsInt());
                    countPostsView.setText(String.format("%1$s %2$s", social.getNumPosts(), posts));
                    countPostsView.setVisibility(View.VISIBLE);
                }
            });
        }

        // A tap anywhere on the row routes to the user screen by this item's uid.
        itemView.setOnClickListener(v -> RoutingManager.route("user", userInfo.getUid()));
    }


    private void toggleFollow(UserInfo userInfo) {
        // Without a login the click only shows a toast and sends no request.
        if (!UserInfoLiveData.isLoggedIn()) {
            DialogUtils.showShortToast(itemView.getContext(), R.string.follow_login);
            return;
        }

        userInfo.getSocial().ifPresent(social -> {
            // The request direction follows the local flag at click time; an item without social
            // data does nothing.
            if (social.isFollowing()) {
                App.graph().apiClient().unFollowUser(userInfo.getPrimaryId(), response -> {
                    try {
                        // If getData throws DataRequestException, control jumps to the catch, so a
                        // failed reply leaves the state, the count and the label unchanged.
                        response.getData();
                        userInfo.getSocial().ifPresent(s -> {
                            // The callback sets the state this request asked for, skips a reply
                            // that finds it already set, and moves the current user's following
                            // count in the same direction.
                            boolean isFollowing = false;
                            if (s.isFollowing() == isFollowing) {
                                return;
                            }
                            s.setFollowing(isFollowing);
                            if (isFollowing) {
                                UserInfoLiveData.instance().incrementFollowing();
                            } else {
                                UserInfoLiveData.instance().decrementFollowing();
                            }
                            updateSocialButton(userInfo);
                        });
                    } catch (DataRequestException e) {
                        // A failed request is only logged; the user sees no message.
                        e.printStackTrace();
                    }
                });
            } else {
                // The follow branch mirrors the unfollow one with the target state true, so a
                // successful reply increments the following count.
                App.graph().apiClient().followUser(userInfo.getPrimaryId(), response -> {
                    try {
                        response.getData();
                        userInfo.getSocial().ifPresent(s -> {
                            boolean isFollowing = true;
                            if (s.isFollowing() == isFollowing) {
                                return;
                            }
                            s.setFollowing(isFollowing);
                            if (isFollowing) {
                                UserInfoLiveData.instance().incrementFollowing();
                            } else {
                                UserInfoLiveData.instance().decrementFollowing();
                            }
                            updateSocialButton(userInfo);
                        });
                    } catch (DataRequestException e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    private void updateSocialButton(UserInfo userInfo) {
        // The label reads as the unfollow text while following; with no social data the text is
        // left as it was.
        userInfo.getSocial().ifPresent(social -> followView.setText(social.isFollowing() ? unFollowText : followText));
    }


}
