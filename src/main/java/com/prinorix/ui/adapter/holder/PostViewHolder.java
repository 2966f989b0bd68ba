/*
 * Binds one social post into a feed row: an author header, a time-ago line with an optional
 * category link, body text, the first embedded package's image with a play badge, reaction
 * checkboxes with a proportional colour bar, comment and share counts, and a bookmark toggle. The
 * constructor builds one checkbox and one bar segment per configured reaction, in configuration
 * order, so child i of each container lines up with entry i of the post's reaction list. update()
 * runs on every bind and sets all visibility, state and click listeners again for the current
 * post. Clicks go through login and permission checks before reaching the API client, routing or
 * dialogs. The holder is also the share and more-dialog listener, so it handles repost, copy link,
 * share, delete and report.
 */
package com.prinorix.ui.adapter.holder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Interactions;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.social.Reaction;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.ConfigReaction;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.manager.routing.custom.CommentsObject;
import com.prinorix.manager.routing.custom.RePostObject;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.utils.GalleryActivity;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;

import java.util.List;
import java.util.Locale;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class PostViewHolder extends BaseSocialItemViewHolder implements DialogUtils.OnClickShareListener {

    /**
     * Read once, when the class loads, from the system display metrics rather than from the item's
     * context. It is used only to size the post image.
     */
    private final static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;

    private ImageView playView;
    private TextView userNameView;
    private TextView reactionCountView;
    private TextView commentShareCountView;
    private ImageView userImageView;
    private TextView dateView;
    private TextView bodyView;
    private TextView countIndicator;
    private ViewGroup packageDetailsView;
    private TextView packageDetailsText;
    private ImageView packageDetailsIcon;
    private FrameLayout reactionBarContainer;
    private ViewGroup reactionButtonsContainer;
    private View commentView;
    private View shareView;
    private AppCompatCheckBox bookmarkView;
    /**
     * Theme-driven settings that are fixed for the holder's lifetime. They are read once in the
     * constructor and do not change between binds.
     */
    private final boolean postReactionsBarEnabled;
    private final int postSpacingPx;
    private final int feedCellPackageDetailsColor;
    private final boolean forceWideScreenAssetsThumbnails;
    /**
     * Kept so that the next bind can remove it before observing again. Without this, a recycled
     * row would keep painting the previous post's author.
     */
    private Observer<UserInfo> userInfoObserver;

    public PostViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.POST));
        // Defaults when no theme is present: the reaction bar is shown, post spacing equals
        // edgeMarginPx, the package strip colour is 0 (fully transparent), and widescreen
        // thumbnails are not forced.
        postReactionsBarEnabled = theme.map(Theme::isPostReactionsBarEnabled).orElse(true);
        postSpacingPx = theme.map(Theme::getPostSpacingPx).orElse(edgeMarginPx);
        feedCellPackageDetailsColor =  theme.map(Theme::getFeedCellPackageDetailsColor).orElse(0);
        forceWideScreenAssetsThumbnails = theme.map(Theme::isForceWideScreenAssetsThumbnails).orElse(false);
        // Only the bottom margin is set, so postSpacingPx is the gap between consecutive posts.
        CODESViewUtils.setMargins(itemView, 0,0,0, postSpacingPx);

        userImageView = itemView.findViewById(R.id.userImage);
        userNameView = itemView.findViewById(R.id.userName);
        dateView = itemView.findViewById(R.id.date);
        bodyView = itemView.findViewById(R.id.body);
        reactionBarContainer = itemView.findViewById(R.id.reactionBarContainer);
        reactionButtonsContainer = itemView.findViewById(R.id.reactionButtonsContainer);
        commentView = itemView.findViewById(R.id.commentView);
        shareView = itemView.findViewById(R.id.shareView);
        bookmarkView = itemView.findViewById(R.id.bookmarkView);
        reactionCountView = itemView.findViewById(R.id.reactionsCountView);
        commentShareCountView = itemView.findViewById(R.id.commentShareCountView);
        countIndicator = itemView.findViewById(R.id.countIndicator);
        packageDetailsView = itemView.findViewById(R.id.packageDetailsView);
        packageDetailsIcon = itemView.findViewById(R.id.packageDetailsIcon);
        packageDetailsText = itemView.findViewById(R.id.packageDetailsText);
        playView = itemView.findViewById(R.id.play);

        // With the default colour of 0, this background is transparent.
        packageDetailsView.setBackgroundColor(feedCellPackageDetailsColor);
        itemView.setBackgroundColor(Color.TRANSPARENT);

        CODESViewUtils.setMargins(userNameView, edgeMarginPx, edgeMarginPx, edgeMarginPx, 0);
        CODESViewUtils.setMargins(dateView, edgeMarginPx, 0, edgeMarginPx, 0);
        CODESViewUtils.setMargins(bodyView, edgeMarginPx, 0, edgeMarginPx, edgeMarginPx);
        CODESViewUtils.setMargins(reactionCountView, edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        CODESViewUtils.setMargins(commentShareCountView, edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        CODESViewUtils.setMargins(countIndicator, edgeMarginPx);
        CODESViewUtils.setMargins(packageDetailsText, edgeMarginPx);
        CODESViewUtils.setMargins(packageDetailsIcon, edgeMarginPx);
        CODESViewUtils.setMargins(commentView, 0, edgeMarginPx, edgeMarginPx, 0);
        CODESViewUtils.setMargins(shareView, 0, edgeMarginPx, edgeMarginPx, 0);
        CODESViewUtils.setMargins(bookmarkView, 0, edgeMarginPx, edgeMarginPx, 0);

        Utils.applyFontWithSize(userNameView, fontManager.getPrimaryFont(), fontManager.getSecondaryFont().getSize());
        // The date uses the error font's face with the primary font colour at 70% alpha, which
        // keeps it visually secondary to the user name.
        Utils.applyFont(dateView, fontManager.getErrorFont(), Utils.adjustAlpha(fontManager.getPrimaryFont().getColor(), 0.7f));
        Utils.applyFont(bodyView, fontManager.getSecondaryFont());
        Utils.applyFont(packageDetailsText, fontManager.getSecondaryFont());
        // Scales the secondary font size by 0.8, so for example a size of 15 becomes 12.
        packageDetailsText.setTextSize(fontManager.getSecondaryFont().getSize() * 0.8f);
        Utils.applyFont(reactionCountView, fontManager.getErrorFont(), fontManager.getPrimaryFont().getColor());
        Utils.applyFont(commentShareCountView, fontManager.getErrorFont(), fontManager.getPrimaryFont().getColor());
        Utils.applyFontWithSize(countIndicator, fontManager.getPrimaryFont(), fontManager.getErrorFont().getSize());
        countIndicator.setTextColor(Color.WHITE);

        // Must run after reactionButtonsContainer and reactionBarContainer are looked up above,
        // because it adds children to both.
        initReactionButtons();

        playView.setImageResource(R.drawable.button_play);
        CODESViewUtils.applyPressedEffect(playView);
    }

    /**
     * For each configured reaction, adds a checkbox to the button row and a full-size colour
     * segment to the bar, both at the same index. If the configuration has no social section,
     * nothing is added, and the loops in update() and updateReactionsUI() then find no children.
     */
    private void initReactionButtons() {
        App.graph().configurationManager().getConfig().getConfiguration().getSocial().ifPresent(social -> {
            for (ConfigReaction reaction : social.getReactions()) {
                final int color = Utils.parseColor(reaction.getColor());
                final Drawable inactiveDrawable = Utils.getDrawableByName(itemView.getContext(), reaction.getIcon());
                final Drawable drawable = Utils.getDrawableByName(itemView.getContext(), reaction.getIconSelected());
                // The selected icon is tinted with the reaction colour; the inactive icon keeps
                // its own colours. Both icons are combined into a checked-state selector.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                AppCompatCheckBox checkBox = new AppCompatCheckBox(itemView.getContext());
                checkBox.setButtonDrawable(DrawableUtils.makeCheckedSelector(drawable, inactiveDrawable, 400));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(edgeMarginPx, edgeMarginPx, 0, 0);
                checkBox.setLayoutParams(lp);
                reactionButtonsContainer.addView(checkBox);

                // Every segment fills the whole FrameLayout, and only translationX is changed
                // later. Children added later are drawn on top, so segment i is visible from its
                // own offset up to where segment i+1 starts.
                View reactionView = new View(itemView.getContext());
                reactionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                reactionView.setBackgroundColor(color);
                reactionBarContainer.addView(reactionView);
            }
        });
    }

    @Override
    public void update(int position, CODESContentObject itemObject, Row row) {
        // The base binding always runs. Items that are not a Post stop here and get none of the
        // post-specific binding.
        super.update(position, itemObject, row);

        if (!(itemObject instanceof Post)) {
            return;
        }

        Post post = (Post) itemObject;

        enableItem(post.isEnabled());
        // The image height comes from the post itself, computed against the full screen width.
        setImageHeight(post.getImageHeight(SCREEN_WIDTH));
        
        updateUserInfo(post);

        // Only a positive timestamp produces a date line. The first category, if any, is appended
        // after the time-ago text.
        final long date = post.getDateInMillis();
        if (date > 0) {
            String timeAgo = TimeUtils.formatAsTimeAgo(date);
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(timeAgo);
            post.getMeta().ifPresent(meta -> {
                List<CODESCategory> categories = meta.getCategories();
                if (!categories.isEmpty()) {
                    // Only the first category is used. Note that categoryName holds the category
                    // id and categoryValue holds its display name. Both must be non-empty before
                    // the link is appended.
                    CODESCategory category = categories.get(0);
                    String categoryName = category.getId();
                    String categoryValue = category.getName();
                    if (!TextUtils.isEmpty(categoryName) && !TextUtils.isEmpty(categoryValue)) {
                        String categoryLink = StringUtils.createCategory(categoryValue, categoryName);
                        textBuilder.append(categoryLink);
                    }
                }
            });
            // The holder is passed into makeSpannable together with the status colour.
            // LinkMovementMethod is what lets clickable spans in the text receive taps.
            dateView.setText(StringUtils.makeSpannable(textBuilder.toString(), this, postStatusAttributeColor));
            dateView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The body view is hidden when the body is null or empty, so a recycled row does not keep
        // showing an earlier post's body.
        if (!TextUtils.isEmpty(post.getBody())) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(StringUtils.makeSpannable(post.getBody(), this, postStatusAttributeColor));
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            bodyView.setVisibility(View.GONE);
        }

        updateBookmarkView(post);

        // Every listener is set again on each bind and captures the current post, so a recycled
        // row always acts on the post it now shows.
        userImageView.setOnClickListener(v -> onUserClick(post.getUserInfo()));
        CODESViewUtils.applyPressedEffect(userImageView);
        userNameView.setOnClickListener(v -> onUserClick(post.getUserInfo()));
        CODESViewUtils.applyPressedEffect(userNameView);
        socialMoreView.setOnClickListener(v -> onMoreClick(post));
        CODESViewUtils.applyPressedEffect(socialMoreView);
        commentView.setOnClickListener(v -> onCommentClicked(post));
        CODESViewUtils.applyPressedEffect(commentView);
        shareView.setOnClickListener(v -> onShareClicked(post));
        CODESViewUtils.applyPressedEffect(shareView);

        image.setOnClickListener(v -> onDetailsClicked(post));
        CODESViewUtils.applyPressedEffect(image);
        packageDetailsView.setOnClickListener(v -> onDetailsClicked(post));
        CODESViewUtils.applyPressedEffect(packageDetailsView);

        List<Reaction> reactions = post.getSocial().getReactions();

        // Checkbox i reflects reaction i. When the post has fewer reactions than there are
        // buttons, the extra buttons keep their checked state unchanged but still receive a click
        // listener. By the time a CompoundButton's OnClickListener runs, the button has already
        // toggled, so the handler sees the new state.
        for (int i = 0; i < reactionButtonsContainer.getChildCount(); i++) {
            View view = reactionButtonsContainer.getChildAt(i);
            if (view instanceof CheckBox) {
                if (reactions.size() > i) {
                    CheckBox reactionButton = (CheckBox) view;
                    reactionButton.setChecked(reactions.get(i).isReactionEnabled());
                }
                final int index = i;
                view.setOnClickListener(v -> onClickReaction(post, index, (CompoundButton) v));
                CODESViewUtils.applyPressedEffect(view);
            }
        }

        // Only the row at position 0 animates its bar; every other row jumps straight to its final
        // offsets.
        updateReactionsUI(post, position == 0);

        // package block
        final int packageCount = post.getPackages().size();
        // The indicator counts the packages beyond the first one; for example, 3 packages display
        // "+ 2".
        updateCountIndicator(packageCount);
        updateDetails(post, packageCount);

        updateCommentShare(post);

        // Permission checks on the more button are applied once for the share permissions and once
        // for report, delete and edit.
        List<Common.PostPermissions> permissionsList = post.getPermissionsList();
        checkPermissions(socialMoreView, permissionsList, Common.PostPermissions.SHARE, Common.PostPermissions.SHARE_ORIGINAL);
        checkPermissions(socialMoreView, permissionsList, Common.PostPermissions.REPORT, Common.PostPermissions.DELETE, Common.PostPermissions.EDIT);
    }

    /**
     * Removes any observer left from an earlier bind before doing anything else. For the current
     * user it observes UserInfoLiveData, so edits to that user's profile show up in the header.
     * LiveData then delivers its latest value once the owner is at least STARTED. If the context
     * is not a LifecycleOwner, the header is not set for the current user's posts.
     */
    private void updateUserInfo(Post post) {
        if (userInfoObserver != null) {
            UserInfoLiveData.instance().removeObserver(userInfoObserver);
            userInfoObserver = null;
        }
        // Without user info, only the avatar is reset to the placeholder; the name text is left
        // untouched.
        if(post.getUserInfo() == null) { // guard against posts without user info
            imageManager.displayImage(R.drawable.profile_placeholder, userImageView);
            return;
        }

        if (UserInfoLiveData.isCurrentUser(post.getUserInfo())) {
            Context context = itemView.getContext();
            if (context instanceof LifecycleOwner) {
                userInfoObserver = userInfo -> {
                    if (userInfo != null) {
                        updateUserInfoUI(userInfo);
                    }
                };
                UserInfoLiveData.instance().observe((LifecycleOwner) context, userInfoObserver);
            }
        } else {
            updateUserInfoUI(post.getUserInfo());
        }
    }

    /**
     * A null username leaves whatever text the view already holds.
     */
    private void updateUserInfoUI(UserInfo userInfo) {
        imageManager.displayImageWithPlaceholder(userInfo.getAvatar(), userImageView, R.drawable.profile_placeholder);
        if (userInfo.getUsername() != null) {
            userNameView.setText(userInfo.getUsername());
        }
    }

    private void updateBookmarkView(Post post) {
        if (bookmarkInteractionEnabled(post)) {
            // The previous bind's listener, which is tied to another post, is removed first so
            // that setChecked below cannot trigger it.
            bookmarkView.setOnCheckedChangeListener(null);
            bookmarkView.setVisibility(View.VISIBLE);
            bookmarkView.setChecked(post.isFavorite());

            // listener is set after the initial state so that restoring the state does not fire it
            bookmarkView.setOnCheckedChangeListener((compoundButton, isChecked) -> onBookmarkClicked(compoundButton, isChecked, post));
            CODESViewUtils.applyPressedEffect(bookmarkView);
        } else {
            bookmarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a line such as "3 comments | 1 share", where each part appears only when its
     * interaction is enabled. The raw count string is displayed as-is, while the plural form is
     * chosen from its parsed value; text that does not parse counts as 0 for that choice.
     */
    private void updateCommentShare(Post post) {
        boolean commentInteractionEnabled = commentInteractionEnabled(post);
        boolean shareInteractionEnabled = shareInteractionEnabled(post);
        StringBuilder textBuilder = new StringBuilder();

        if (commentInteractionEnabled) {
            String commentsCount = post.getSocial().getNumComments();
            final int commentsPlurals = Utils.parseIntValue(commentsCount, 0);
            textBuilder.append(String.format("%1$s %2$s",
                    commentsCount,
                    itemView.getContext().getResources().getQuantityString(R.plurals.post_comment_count, commentsPlurals)));
        }

        if (commentInteractionEnabled && shareInteractionEnabled) {
            textBuilder.append(" | ");
        }

        if (shareInteractionEnabled) {
            String shareCount = post.getSocial().getNumShares();
            final int sharePlurals = Utils.parseIntValue(shareCount, 0);
            textBuilder.append(String.format("%1$s %2$s",
                    shareCount,
                    itemView.getContext().getResources().getQuantityString(R.plurals.post_shares_count, sharePlurals)));
        }

        commentShareCountView.setText(textBuilder.toString());
        // The count line is hidden only when both comments and shares are disabled. The comment
        // and share buttons follow their own flags.
        commentShareCountView.setVisibility(!commentInteractionEnabled && !shareInteractionEnabled ? View.GONE : View.VISIBLE);
        commentView.setVisibility(commentInteractionEnabled ? View.VISIBLE : View.GONE);
        shareView.setVisibility(shareInteractionEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * For a user who is not logged in, the click has already toggled the box, so it is toggled
     * back before the toast. A logged-in user needs the ACTION permission for the reaction to be
     * applied.
     */
    private void onClickReaction(Post post, int index, CompoundButton compoundButton) {
        if (!UserInfoLiveData.isLoggedIn()) {
            compoundButton.setChecked(!compoundButton.isChecked());
            DialogUtils.showShortToast(itemView.getContext(), R.string.react_login);
        } else if (post.getPermissionsList().contains(Common.PostPermissions.ACTION)) {
            onReactionButtonClicked(post, index);
        } else {
            DialogUtils.showShortToast(itemView.getContext(), R.string.react_no_permission);
        }
    }

    private void updateCountIndicator(int packageCount) {
        if (packageCount > 1) {
            countIndicator.setVisibility(View.VISIBLE);
            // Uses the default locale so the digits match the user's language.
            String indicatorCount = String.format(Locale.getDefault(), "+ %1$d", packageCount - 1);
            countIndicator.setText(indicatorCount);
        } else {
            countIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The strip needs at least one package and a non-empty generated text. The text is built from
     * the whole post, while the icon comes from the first package's type; that icon is hidden when
     * the type has no mapping.
     */
    private void updateDetails(Post post, int packageCount) {
        if (packageCount > 0) {
            CODESContentObject object = post.getPackages().get(0);
            packageDetailsText.setText(Utils.makeSpannableDetailsText(post));
            CharSequence text = packageDetailsText.getText();

            if (text.length() > 0) {
                final int resId = getTypeIcon(object.getType());
                if (resId != 0) {
                    packageDetailsIcon.setImageResource(resId);
                    packageDetailsIcon.setVisibility(View.VISIBLE);
                } else {
                    packageDetailsIcon.setVisibility(View.GONE);
                }
                packageDetailsView.setVisibility(View.VISIBLE);
            } else {
                packageDetailsView.setVisibility(View.GONE);
            }
        } else {
            packageDetailsView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a package type to its strip icon, with 0 meaning no icon. COLLECTION and PLAYLIST share
     * the same icon. The type must be non-null, because switching on a null enum throws
     * NullPointerException.
     */
    private int getTypeIcon(ObjectType type) {
        switch (type) {
            case SHOW:
                return R.drawable.news_type_show;
            case VIDEO:
                return R.drawable.news_type_episode;
            case BOOK:
                return R.drawable.news_type_book;
            case RADIO_STATION:
                return R.drawable.news_type_station;
            case COLLECTION:
            case PLAYLIST:
                return R.drawable.news_type_collection;
            case LINK:
                return R.drawable.news_type_link;
            case IMAGE:
                return R.drawable.news_type_image;
            case NEWS:
                return R.drawable.news_type_news;
        }
        return 0;
    }

    /**
     * Copies the first package's thumbnail URLs onto the post object itself, so later reads of the
     * post see them. The play badge appears only when that first package is a VIDEO.
     */
    @Override
    protected void updateImage(CODESContentObject itemObject, boolean forceWideScreen) {
        boolean isPlayable = false;

        String thumbnailUrl = null;

        //Posts come with an image, which is the embedded package image
        // (the first package if there are multiple packages)
        if (!itemObject.getPackages().isEmpty()) {
            CODESContentObject packageObject = itemObject.getPackages().get(0);
            itemObject.setThumbnailUrl(packageObject.getThumbnailUrl());
            itemObject.setWidescreenThumbnailUrl(packageObject.getWidescreenThumbnailUrl());
            isPlayable = ObjectType.VIDEO.isTypeFor(packageObject);
        }

        thumbnailUrl = itemObject.getThumbnailUrl();

        // Debug settings switch to the widescreen URL only when it is non-empty.
        if ((Common.DEBUG_COLUMN > 1 || Common.DEBUG_POST)
                && !TextUtils.isEmpty(itemObject.getWidescreenThumbnailUrl())) {
            thumbnailUrl = itemObject.getWidescreenThumbnailUrl();
        }

        // The && operator binds tighter than ||, so this reads as (arguments force widescreen AND
        // theme forces asset thumbnails) OR the forceWideScreen parameter. For example, if the
        // arguments force widescreen but the theme does not and the parameter is false, the
        // standard thumbnail is kept.
        if ((arguments.isForceWideScreen() && forceWideScreenAssetsThumbnails || forceWideScreen) && itemObject.getWidescreenThumbnailUrl() != null){
            thumbnailUrl = itemObject.getWidescreenThumbnailUrl();
        }

        // When no URL is left, the image view is hidden, so nothing from a previous bind remains
        // visible.
        if (image != null && !TextUtils.isEmpty(thumbnailUrl)) {
            image.setVisibility(View.VISIBLE);
            image.setAdjustViewBounds(true);
            imageManager.displayImage(thumbnailUrl, image);
        } else if (image != null) {
            image.setVisibility(View.GONE);
        }

        playView.setVisibility(isPlayable ? View.VISIBLE : View.GONE);
    }

    /**
     * Sums every reaction count. The count text and the buttons depend only on whether reactions
     * are enabled, while the bar additionally needs the theme flag and a total above 0. The bar
     * uses INVISIBLE rather than GONE, so it keeps its layout space and the row height stays
     * stable.
     */
    private void updateReactionsUI(Post post, boolean withTransition) {
        List<Reaction> reactions = post.getSocial().getReactions();
        int totalReactions = 0;
        for (Reaction reaction : reactions) {
            totalReactions += reaction.getReactionsCount();
        }

        final boolean reactionInteractionEnabled = reactionInteractionEnabled(post);
        if (reactionInteractionEnabled) {
            final String reactionsText = reactionCountView.getContext().getResources().getQuantityString(R.plurals.post_reactions_count, totalReactions);
            reactionCountView.setText(String.format("%1$s %2$s", totalReactions, reactionsText));
            reactionCountView.setVisibility(View.VISIBLE);
            reactionButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            reactionCountView.setVisibility(View.GONE);
            reactionButtonsContainer.setVisibility(View.GONE);
        }

        if (postReactionsBarEnabled && reactionInteractionEnabled && totalReactions > 0) {
            reactionBarContainer.setVisibility(View.VISIBLE);
            float offset = 0;
            // Segments beyond the end of the post's reaction list get no share, so they sit past
            // the end of the bar.
            for (int i = 0; i < reactionBarContainer.getChildCount(); i++) {
                // Each segment's offset is the running share of the counts before it, times the
                // screen width. For counts [3, 1, 0] with a total of 4, the offsets are 0, 0.75W
                // and W. Segment 0 therefore covers 0 to 0.75W, segment 1 covers the rest, and
                // segment 2 starts at the edge.
                int count = i < reactions.size() ? reactions.get(i).getReactionsCount() : 0;
                float multiplier = totalReactions > 0 ? (float) count / totalReactions : 0f;
                View reactionView = reactionBarContainer.getChildAt(i);
                if (withTransition) {
                    reactionView.animate()
                            .translationX(offset)
                            .setDuration(500)
                            .start();
                } else {
                    reactionView.setTranslationX(offset);
                }
                offset += multiplier * Resources.getSystem().getDisplayMetrics().widthPixels;
            }
        } else {
            reactionBarContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the reactions single-choice by unchecking every button except the clicked one. It then
     * brings each Reaction's enabled flag and count in line with its button. A newly unchecked
     * reaction loses one count, never going below 0, and a newly checked reaction gains one. These
     * changes are made to the post's own Reaction objects before the server is called. The UI is
     * then redrawn right away with the transition, without waiting for the response.
     */
    private void onReactionButtonClicked(Post post, int index) {
        Timber.d("onReactionButtonClicked: %s", index);
        int countDelta = 0;

        // The loop stops at whichever is shorter, the buttons or the reactions. Calling setChecked
        // on the other buttons does not trigger their click listeners.
        for (int i = 0; i < reactionButtonsContainer.getChildCount() && i < post.getSocial().getReactions().size(); i++) {
            CheckBox reactionButton = (CheckBox) reactionButtonsContainer.getChildAt(i);
            if (i != index) {
                reactionButton.setChecked(false);
            }
            Reaction reaction = post.getSocial().getReactions().get(i);
            int reactionCount = reaction.getReactionsCount();

            // Net delta examples: picking a reaction when none was set gives +1, clearing the
            // current one gives -1, and moving from reaction 0 to reaction 2 gives -1 + 1 = 0.
            if (!reactionButton.isChecked() && reaction.isReactionEnabled()) {
                countDelta--;
                reaction.setReactionEnabled(false);
                if (reactionCount > 0) {
                    --reactionCount;
                    reaction.setReactionsCount(reactionCount);
                }
            } else if (reactionButton.isChecked() && !reaction.isReactionEnabled()) {
                countDelta++;
                reaction.setReactionEnabled(true);
                ++reactionCount;
                reaction.setReactionsCount(reactionCount);
            }
        }

        final int finalCountDelta = countDelta;
        App.graph().apiClient().updateReactions(post.getPrimaryId(), post.getSocial().getReactions(), container ->
                onReactionUpdated(index, finalCountDelta, container));
        updateReactionsUI(post, true);
    }

    /**
     * getData() throws DataRequestException when the request failed; in that case only the stack
     * trace is printed, and no event or points are recorded. Points are added for a net new
     * reaction and removed for a net removal. A switch between reactions gives no points, only a
     * "changed" event.
     */
    private void onReactionUpdated(int index, int countDelta, ContentResponseContainer<CODESObject> result) {
        try {
            result.getData();
            int dataAnalyticsString;
            if (countDelta > 0) {
                dataAnalyticsString = R.string.event_reaction_selected;
                AnalyticsManager.addPoints(itemView.getContext(), ConfigurationManager.Gamification.REACTION);
            } else if (countDelta < 0) {
                dataAnalyticsString = R.string.event_reaction_de_selected;
                AnalyticsManager.removePoints(itemView.getContext(), ConfigurationManager.Gamification.REACTION);
            } else {
                dataAnalyticsString = R.string.event_reaction_changed;
            }
            AnalyticsManager.logEvent(dataAnalyticsString, "index", String.valueOf(index));
        } catch (DataRequestException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The checked state has already changed when this runs. In debug-social mode only a toast is
     * shown. Without a token, the box is reverted and the login alert is shown. Otherwise the
     * favourite is added or deleted locally to match the new state.
     */
    private void onBookmarkClicked(CompoundButton compoundButton, boolean isChecked, Post post) {
        if (Common.DEBUG_SOCIAL) {
            DialogUtils.showShortToast(itemView.getContext(), isChecked ? R.string.bookmark_added : R.string.bookmark_removed);
        } else if (TextUtils.isEmpty(App.getInstance().getToken())) {
            // Unchecking here fires this listener again; that pass returns at once.
            if (!isChecked) {
                return;
            }
            AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
            compoundButton.setChecked(false);
            showLoginAlert(itemView.getContext());
        } else if (isChecked) {
            AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
            App.graph().localContentManager().addFavorite(post);
            // The explanatory popup is shown once; disabling it right after showing it stops it
            // from appearing on later additions.
            if (SharedPreffUtils.isEnableFavoritesPopup()) {
                DialogUtils.showAlert(itemView.getContext(), R.string.favorite_adding_title, R.string.favorite_adding_description);
                SharedPreffUtils.disableFavoritesPopup();
            }
        } else {
            AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
            App.graph().localContentManager().deleteFavorite(post.getPrimaryId());
        }
    }

    /**
     * Only the dialog's positive action logs the event and routes to the login and registration
     * screen.
     */
    private void showLoginAlert(Context context) {
        DialogUtils.showLoginAlert(context, R.string.favorite_mark_description, R.string.event_favorite,
                ((dialog, which) -> {
                    AnalyticsManager.logEvent(R.string.event_favorite, "Alert", "Login/Register");
                    RoutingManager.routeToNav("loginregister");
                }));
    }

    /**
     * Sharing requires a logged-in user plus either SHARE or SHARE_ORIGINAL. The holder is passed
     * as the dialog listener, so the chosen option calls back into the onClick methods below.
     */
    private void onShareClicked(Post post) {
        if (!UserInfoLiveData.isLoggedIn()) {
            DialogUtils.showShortToast(itemView.getContext(), R.string.share_login);
        } else if (post.getPermissionsList().contains(Common.PostPermissions.SHARE)
                || post.getPermissionsList().contains(Common.PostPermissions.SHARE_ORIGINAL)) {
            DialogUtils.showShareDialog(itemView.getContext(), post, Optional.ofNullable(this));
        } else {
            DialogUtils.showShortToast(itemView.getContext(), R.string.share_no_permission);
        }
    }

    /**
     * Commenting requires a logged-in user and the COMMENT permission; it then routes to the
     * post's comment list.
     */
    private void onCommentClicked(Post post) {
        if (!UserInfoLiveData.isLoggedIn()) {
            DialogUtils.showShortToast(itemView.getContext(), R.string.comment_login);
        } else if (post.getPermissionsList().contains(Common.PostPermissions.COMMENT)) {
            RoutingManager.route(new CommentsObject(post));
        } else {
            DialogUtils.showShortToast(itemView.getContext(), R.string.comment_no_permission);
        }
    }

    /**
     * The holder is passed so that the dialog's repost, copy, share, delete and report choices
     * call back into this class.
     */
    private void onMoreClick(Post post) {
        DialogUtils.showMoreDialog(itemView.getContext(), post, Optional.ofNullable(this));
    }

    /**
     * When the first package is an IMAGE, the gallery opens with the thumbnails of all packages.
     * The other packages' types are not checked. Any other first type routes to that package
     * alone.
     */
    private void onDetailsClicked(Post post) {
        List<CODESContentObject> packages = post.getPackages();
        if (!packages.isEmpty()) {
            CODESContentObject object = packages.get(0);
            if (object.getType() == ObjectType.IMAGE) {
                List<String> images = StreamSupport.stream(packages)
                        .map(CODESContentObject::getThumbnailUrl)
                        .collect(Collectors.toList());
                GalleryActivity.startWithContext(itemView.getContext(), images);
            } else {
                RoutingManager.route(object);
            }
        }
    }

    private void onUserClick(UserInfo userInfo) {
        RoutingManager.route(userInfo);
    }

    /**
     * Routes to the repost screen with the post wrapped in a RePostObject.
     */
    @Override
    public void onClickRePost(Post post) {
        Timber.d("onRePost");
        RoutingManager.route(new RePostObject(post));
    }

    /**
     * The clip label is the post name and its text is the share URL. The share event is logged
     * only when a clipboard service was obtained.
     */
    @Override
    public void onClickCopyLink(Post post) {
        Timber.d("onCopyLink");
        ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(post.getName(), post.getShareUrl());
            clipboard.setPrimaryClip(clip);
            AnalyticsManager.logEvent(R.string.event_share_post_completed, "type", "copy");
        }
    }

    @Override
    public void onClickShareByEmail(Post post) {
        Timber.d("onShareByEmail");
        IntentUtils.sendEmail(itemView.getContext(), getShareBody(post).first, getShareBody(post).second);
    }

    @Override
    public void onClickShareByMessage(Post post) {
        Timber.d("onShareByMessage");
        IntentUtils.sendSms(itemView.getContext(), getShareBody(post).first + "\n" + getShareBody(post).second);
    }

    @Override
    public void onClickShareByOther(Post post) {
        Timber.d("onShareByOther");
        IntentUtils.share(itemView.getContext(), getShareBody(post).first + "\n" + getShareBody(post).second);
    }

    /**
     * Starts from the unregistered header and switches to the registered one only when a user is
     * logged in and has a username. The type name is lowercased using the default locale.
     */
    private Pair<String, String> getShareBody(Post post) {
        String headerText;
        String appName = itemView.getContext().getString(R.string.app_name);
        String typeName = post.getType().getTypename().toLowerCase();

        headerText = itemView.getContext().getString(R.string.sharing_title_unregister, typeName, appName);

        if (UserInfoLiveData.isLoggedIn()) {
            String userName = UserInfoLiveData.getUserName();
            if (userName != null) {
                headerText = itemView.getContext()
                        .getString(R.string.sharing_title_register, userName, typeName, appName);
            }
        }

        // The body combines the lowercased type name with the post's share URL.
        String shareBody = itemView.getContext().getString(R.string.sharing_body, typeName, post.getShareUrl());

        return new Pair<>(headerText, shareBody);
    }

    /**
     * The progress indicator is shown before the request and hidden in finally, so it clears on
     * success and on failure alike. Only a successful delete lowers the user's post count, removes
     * the post points and disables the item.
     */
    @Override
    public <T extends Comment> void onClickDelete(T postObject) {
        Timber.d("onDelete");
        showProgress();
        App.graph().apiClient().deletePost(postObject.getPrimaryId(), containerPostResponse -> {
            try {
                containerPostResponse.getData();
                UserInfoLiveData.instance().decrementNumPosts();
                AnalyticsManager.logEvent(R.string.event_social_post_deleted);
                AnalyticsManager.removePoints(itemView.getContext(), ConfigurationManager.Gamification.POST);
                disableItem(postObject);
            } catch (DataRequestException ex) {
                Timber.e(ex);
                DialogUtils.showShortToast(itemView.getContext(), R.string.post_delete_failed);
            } finally {
                hideProgress();
            }
        });
    }

    /**
     * Reporting requires a logged-in user. Otherwise only a toast is shown, and no progress
     * indicator or request is started.
     */
    @Override
    public <T extends Comment> void onClickReport(T postObject) {
        Timber.d("onReport");
        if (UserInfoLiveData.isLoggedIn()) {
            showProgress();
            App.graph().apiClient().reportPost(postObject.getPrimaryId(), containerPostResponse -> {
                try {
                    containerPostResponse.getData();
                    AnalyticsManager.logEvent(R.string.event_social_post_reported);
                    disableItem(postObject);
                } catch (DataRequestException ex) {
                    Timber.e(ex);
                    DialogUtils.showShortToast(itemView.getContext(), R.string.post_report_failed);
                } finally {
                    hideProgress();
                }
            });
        } else {
            DialogUtils.showShortToast(itemView.getContext(), R.string.post_report_login);
        }
    }

    /**
     * These four checks read the post's interactions block. When that block is absent, each one
     * returns false, and the matching controls are hidden in the update methods.
     */
    private boolean reactionInteractionEnabled(final Post post) {
        return post.getSocial().getInteractions().map(Interactions::reactionEnabled).orElse(false);
    }

    private boolean commentInteractionEnabled(final Post post) {
        return post.getSocial().getInteractions().map(Interactions::commentsEnabled).orElse(false);
    }

    private boolean shareInteractionEnabled(final Post post) {
        return post.getSocial().getInteractions().map(Interactions::shareEnabled).orElse(false);
    }

    private boolean bookmarkInteractionEnabled(final Post post) {
        return post.getSocial().getInteractions().map(Interactions::bookmarksEnabled).orElse(false);
    }
}
