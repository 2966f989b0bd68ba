/*
 * Binds a Notification into a list row with three parts: an avatar for the first subject, an
 * optional thumbnail for the first package, and a body whose spannable links are routed through
 * RoutingManager. The constructor looks up the views once. It applies fonts, margins and optional
 * corner rounding, and sizes the avatar from the secondary font. On each bind, update first resets
 * the avatar image and click listener, then fills in whatever the notification supplies. Rows
 * dated after the stored last notification access are tinted with a translucent app color, and
 * other rows have that tint cleared.
 */
package com.prinorix.ui.adapter.holder;

import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.social.Notification;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

public class NotificationViewHolder extends BaseItemViewHolder implements Utils.OnClickSpannableListener {

    private ImageView avatarView;
    private TextView bodyView;
    private ImageView packageImageView;
    private RoundRectLayout packageImageLayout;

    /**
     * Tint for unread rows: appColor at 15% alpha, computed once per holder and reused on every
     * bind.
     */
    private final int highLightColor;

    public NotificationViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.NOTIFICATION));

        bodyView = itemView.findViewById(R.id.bodyView);
        avatarView = itemView.findViewById(R.id.userImageView);
        packageImageView = itemView.findViewById(R.id.packageImageView);
        packageImageLayout = itemView.findViewById(R.id.packageImageLayout);

        Utils.applyFont(bodyView, fontManager.getSecondaryFont());
        highLightColor = Utils.adjustAlpha(appColor, 0.15f);

        CODESViewUtils.setBackgroundColor(itemView, R.id.item_layout, postBackgroundColor);
        CODESViewUtils.setMargins(bodyView, 0, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        CODESViewUtils.setMargins(packageImageLayout, 0, edgeMarginPx, edgeMarginPx, edgeMarginPx);

        // Rounding and avatar margins are applied only when a nonzero radius is configured; with
        // zero the avatar layout keeps its layout defaults.
        if (userImagePercentRadius != 0) {
            RoundRectLayout avatarLayout = itemView.findViewById(R.id.userImageLayout);
            avatarLayout.setCornerRadius(userImagePercentRadius);
            CODESViewUtils.setMargins(avatarLayout, edgeMarginPx);
        }
        updateAvatarDimensions(avatarView);
    }

    /**
     * Sets avatar dimensions based on secondaryFont size.
     */
    private void updateAvatarDimensions(View avatarView) {
        FontManager.Font secondaryFont = fontManager.getSecondaryFont();
        // Font size plus 20%, times three, taken as dp. Example: size 14 gives (14 + 2.8) * 3 =
        // 50.4 dp, converted to pixels. The same value is used for width and height, so the avatar
        // stays square.
        int size = Utils.convertDpToPixels((secondaryFont.getSize() + secondaryFont.getSize() * 0.2f) * 3);

        avatarView.getLayoutParams().width = size;
        avatarView.getLayoutParams().height = size;
    }

    /**
     * Both branches are needed because holders are recycled; without clearColorFilter a reused row
     * would keep the tint from an earlier new notification.
     */
    private void updateHightlight(Notification notification) {
        if (isNewNotification(notification)) {
            itemView.getBackground().setColorFilter(highLightColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            itemView.getBackground().clearColorFilter();
        }
    }

    /**
     * A date of zero or less never counts as new, so undated notifications are not highlighted.
     * The comparison is strict, so one dated exactly at the last access is not new either.
     */
    private boolean isNewNotification(Notification notification) {
        long dateInMillis = notification.getDateInMillis();
        return dateInMillis > 0 && dateInMillis > SharedPreffUtils.getLastNotificationAccess();
    }

    @Override
    public void update(int position, CODESContentObject newObject, Row row) {
        super.update(position, newObject, row);

        // Other objects get only the base binding; the avatar, package and body views keep what
        // the previous bind set.
        if (!(newObject instanceof Notification)) {
            return;
        }

        Notification notification = (Notification) newObject;
        updateHightlight(notification);

        // Updating users display on notification if need
        imageManager.displayImage(R.drawable.profile_placeholder, avatarView);
        avatarView.setOnClickListener(null);
        if (!notification.getSubjects().isEmpty()) {
            // Only the first subject is shown; if it is not a UserInfo the avatar shows the
            // placeholder with no click listener.
            CODESContentObject object = notification.getSubjects().get(0);

            if (object instanceof UserInfo) {
                UserInfo userInfo = (UserInfo) object;
                imageManager.displayImageWithPlaceholder(userInfo.getAvatar(), avatarView, R.drawable.profile_placeholder);
                avatarView.setOnClickListener((view) -> RoutingManager.route(userInfo));
                CODESViewUtils.applyPressedEffect(avatarView);
            }
        }

        // Updating an package display on notification if need
        if (!notification.getPackages().isEmpty()) {
            CODESContentObject object = notification.getPackages().get(0);
            packageImageLayout.setVisibility(View.VISIBLE);

            // A UserInfo package with a nonzero radius is rounded and center-cropped like an
            // avatar. With zero radius, the corner radius and scale type keep their current
            // values.
            if (object instanceof UserInfo) {
                if (userImagePercentRadius != 0) {
                    packageImageLayout.setCornerRadius(userImagePercentRadius);
                    packageImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                packageImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            imageManager.displayImage(object.getThumbnailUrl(), packageImageView);
            // The listener captures this bind's package object and is replaced on every bind that
            // has one; when there are no packages the layout is GONE and receives no clicks.
            packageImageView.setOnClickListener((view) -> RoutingManager.route(object));
            CODESViewUtils.applyPressedEffect(packageImageView);
        } else {
            packageImageLayout.setVisibility(View.GONE);
        }

        // This holder is passed as the span listener, so tapped links arrive in
        // onClickSpannableLink; LinkMovementMethod is what makes the spans respond to taps.
        bodyView.setText(StringUtils.makeSpannable(notification.getBody(), this, postStatusAttributeColor));
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClickSpannableLink(String url) {
        RoutingManager.route(url);
    }
}
