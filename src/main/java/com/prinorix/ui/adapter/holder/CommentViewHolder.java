/*
 * Binds a Comment row with the author's avatar, link-aware body text, a relative date and a "more"
 * button. The menu actions behind that button come back as onClickDelete and onClickReport. Both
 * actions show the spinner and call the API client; on success they log analytics and call
 * disableItem to collapse the row, and on failure they log the error and show a toast. The finally
 * block hides the spinner in every outcome.
 */
package com.prinorix.ui.adapter.holder;

import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.social.Comment;
import com.prinorix.event.UpdatedCommentsCountEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.TimeUtils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class CommentViewHolder extends BaseSocialItemViewHolder {

    private TextView dateView;
    private TextView bodyView;
    private ImageView avatarView;

    public CommentViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.COMMENT));

        avatarView = itemView.findViewById(R.id.userImageView);
        bodyView = itemView.findViewById(R.id.bodyView);
        dateView = itemView.findViewById(R.id.dateView);

        CODESViewUtils.setMargins(bodyView, edgeMarginPx, edgeMarginPx, edgeMarginPx, 0);
        CODESViewUtils.setMargins(dateView, edgeMarginPx);
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        // Objects that are not comments keep only the base binding.
        if (!(object instanceof Comment)) return;

        Comment item = (Comment) object;

        // Applies the entity's enabled flag again on every bind. This stops a recycled holder from
        // showing a deleted or reported comment as active, or a live comment as collapsed.
        enableItem(item.isEnabled());

        if (item.getUserInfo() != null) {
            imageManager.displayImageWithPlaceholder(item.getUserInfo().getAvatar(), avatarView, R.drawable.profile_placeholder);
            // Only comments that carry user info get an avatar click route. Otherwise the avatar is
            // reset to the placeholder with no route.
            avatarView.setOnClickListener(v -> RoutingManager.route(item.getUserInfo()));
            CODESViewUtils.applyPressedEffect(avatarView);
        } else {
            imageManager.displayImage(R.drawable.profile_placeholder, avatarView);
            avatarView.setOnClickListener(null);
            avatarView.setClickable(false);
        }

        // Links inside the body become spans that call back onClickSpannableLink.
        // LinkMovementMethod is what lets those spans receive taps.
        bodyView.setText(StringUtils.makeSpannable(item.getBody(), this, postStatusAttributeColor));
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());

        dateView.setText(TimeUtils.formatAsTimeAgo(item.getDateInMillis()));

        // The dialog gets this holder as its click listener, which is how delete and report reach
        // the overrides below.
        socialMoreView.setOnClickListener(
                v -> DialogUtils.showMoreDialog(itemView.getContext(), item, Optional.ofNullable(this)));
        CODESViewUtils.applyPressedEffect(socialMoreView);

        // Set more view icons visibility
        checkPermissions(socialMoreView, item.getPermissionsList(), Common.PostPermissions.REPORT, Common.PostPermissions.DELETE,
                Common.PostPermissions.EDIT);
    }

    @Override
    public <T extends Comment> void onClickDelete(T item) {

        Timber.d("onDelete");

        showProgress();
        // The request is keyed by the comment's parent id and its primary id, and the lambda runs
        // when the response arrives.
        App.graph()
                .apiClient()
                .deleteComment(item.getParentId(), item.getPrimaryId(), response -> {

                    try {
                        // getData throws DataRequestException on failure, which skips every
                        // success step that follows.
                        response.getData();
                        AnalyticsManager.logEvent(R.string.event_social_comment_deleted);
                        // Points are removed and UpdatedCommentsCountEvent(parentId, false) is
                        // posted so the parent's count can drop, all before the row is collapsed.
                        AnalyticsManager.removePoints(itemView.getContext(), ConfigurationManager.Gamification.COMMENT);
                        EventBus.getDefault().post(new UpdatedCommentsCountEvent(item.getParentId(), false));

                        disableItem(item);

                    } catch (DataRequestException e) {

                        Timber.e(e);

                        DialogUtils.showShortToast(itemView.getContext(), R.string.comment_delete_failed);

                    } finally {
                        hideProgress();
                    }
                });
    }

    @Override
    public <T extends Comment> void onClickReport(T item) {

        showProgress();

        App.graph().apiClient()
                .reportComment(item.getParentId(), item.getPrimaryId(), response -> {

                    try {
                        response.getData();
                        AnalyticsManager.logEvent(R.string.event_social_comment_reported);

                        disableItem(item);
                    } catch (DataRequestException e) {

                        Timber.e(e);

                        DialogUtils.showShortToast(itemView.getContext(), R.string.comment_report_failed);

                    } finally {
                        hideProgress();
                    }
                });

    }
}
