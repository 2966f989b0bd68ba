/*
 * Base for social list rows that adds a progress spinner, a "more" menu button, permission-driven
 * visibility and a disable-and-collapse sequence on top of BaseItemViewHolder. Subclasses bind an
 * item and call enableItem with the item's enabled flag. After a server action succeeds they call
 * disableItem, which flags the entity, greys and shrinks the row, and broadcasts a
 * ContentChangedEvent on the default EventBus. Taps on links inside spannable text arrive through
 * onClickSpannableLink and are handed to RoutingManager.
 */
package com.prinorix.ui.adapter.holder;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.social.Comment;
import com.prinorix.event.ContentChangedEvent;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseSocialItemViewHolder extends BaseItemViewHolder implements Utils.OnClickSpannableListener, DialogUtils.OnClickMoreListener {

    protected ImageView socialMoreView;
    private ProgressBar progressBar;

    BaseSocialItemViewHolder(Arguments arguments) {
        super(arguments);
        socialMoreView = itemView.findViewById(R.id.socialMoreView);
        progressBar = itemView.findViewById(R.id.itemProgress);

        CODESViewUtils.setBackgroundColor(itemView.findViewById(R.id.background), postBackgroundColor);

        // A zero radius leaves the image layout untouched. Otherwise the layout is rounded and
        // given edge margins on every side except the right, which gets 0.
        if (userImagePercentRadius != 0) {
            RoundRectLayout imageLayout = itemView.findViewById(R.id.imageLayout);
            imageLayout.setCornerRadius(userImagePercentRadius);
            CODESViewUtils.setMargins(imageLayout, edgeMarginPx, edgeMarginPx, 0, edgeMarginPx);
        }

        CODESViewUtils.setMargins(socialMoreView, edgeMarginPx);
    }

    public void onClickSpannableLink(String link) {
        RoutingManager.route(link);
    }

    /**
     * Disables every descendant view recursively, dims the item_layout child to 25% alpha and
     * animates the row's height down to 0. Enabling restores full alpha and a WRAP_CONTENT height,
     * so a recycled holder that is bound to an enabled item shows again.
     */
    void enableItem(boolean enable) {
        if (itemView instanceof ViewGroup) {
            disableEnableControls(enable, (ViewGroup) itemView);
        }

        View item = itemView.findViewById(R.id.item_layout);
        if (item != null) {
            item.setAlpha(enable ? 1f : 0.25f);
        }

        itemView.setEnabled(enable);

        if (!enable) {
            animateDisablingItem(itemView);
        } else {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void animateDisablingItem(View view) {
        // Animates from the current measured height to 0 over 1000 ms, writing each value into the
        // layout params and requesting a layout. For example, a 300 px row is at about 150 px
        // halfway through.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(1000);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.start();
    }

    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Shows the view when at least one requested permission is in permissionsList and sets it to
     * GONE otherwise, so passing no permissions always hides it. Example: a list holding REPORT,
     * checked against REPORT, DELETE and EDIT, gives VISIBLE.
     */
    void checkPermissions(View view, List<Common.PostPermissions> permissionsList, Common.PostPermissions... permissions) {
        boolean found = false;
        for (Common.PostPermissions permission : permissions) {
            if (permissionsList.contains(permission)) {
                found = true;
            }
        }
        view.setVisibility(!found ? View.GONE : View.VISIBLE);
    }

    /**
     * A layout may have no itemProgress view, so both progress methods tolerate a null bar.
     */
    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the entity disabled first, so a later rebind that reads isEnabled keeps the row
     * collapsed. It then animates this row and posts ContentChangedEvent(false, comment) for other
     * listeners.
     */
    protected <T extends Comment> void disableItem(T comment) {
        comment.setEnabled(false);
        enableItem(false);
        EventBus.getDefault().post(new ContentChangedEvent(false, comment));
    }
}
