/*
 * Binds one poll choice tile in one of two modes, chosen by the choice's poll mode string. In
 * "choices" mode the tile shows a border and a beat animation when the item view is selected. In
 * "results" mode it shows a percentage counter and a colored overlay that slides up in proportion
 * to the choice's share of votes. After either mode the title fades in if it is not yet fully
 * opaque. highlightColor is state shared between the modes: results mode overwrites it, and
 * choices mode reuses it for the border.
 */
package com.prinorix.ui.adapter.holder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.cues.PollChoice;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.AnimationUtils;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class PollChoiceViewHolder extends BaseItemViewHolder {

    private TextView titleOverlay;
    private TextView highlightOverlay;
    private TextView percentView;
    private ImageView stateOverlay;
    private View percentOverlay;
    private int highlightColor;
    /**
     * Read from the app graph at field initialization rather than from the inherited fontManager.
     */
    private FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();

    public PollChoiceViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.POLL_CHOICE));

        // Runs before the view lookups; the override below sets contentView to wrap content in
        // both dimensions.
        applyTheme();

        titleOverlay = itemView.findViewById(R.id.titleOverlay);
        highlightOverlay = itemView.findViewById(R.id.highlightOverlay);
        percentView = itemView.findViewById(R.id.percentView);
        stateOverlay = itemView.findViewById(R.id.stateOverlayImage);
        percentOverlay = itemView.findViewById(R.id.percentOverlay);
        View bottomGradientView = itemView.findViewById(R.id.bottomGradient);
        bottomGradientView.setVisibility(View.VISIBLE);
        // Five-stop black gradient, fully transparent for its first two stops and opaque at the
        // last.
        bottomGradientView.setBackground(DrawableUtils.getGradientDrawable(new int[]{
                0x00000000,
                0x00000000,
                0x19000000,
                0x99000000,
                0xFF000000}, false));

        Utils.applyFont(titleOverlay, fontManager.getSecondaryItalicFont(), textColor);
        Utils.applyFont(highlightOverlay, primaryFont, textColor);
        percentView.setTypeface(primaryFont.getTypeFace());
        // Percent text is twice the primary font size, in sp.
        percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, primaryFont.getSize() * 2);
        percentView.setTextColor(textColor);

        // Reset per holder; setUpResultAnimations may replace it with the secondary theme color,
        // and that value persists into later choices-mode binds.
        highlightColor = appColor;
        titleOverlay.setVisibility(View.VISIBLE);
        CODESViewUtils.setMargins(titleOverlay, edgeMarginPx);

        // Looked up by resource name; when no such drawable exists, the layout's own image stays.
        Drawable expandIcon = Utils.getDrawableByName(itemView.getContext(), "gamification_banner_option");
        if(expandIcon != null){
            stateOverlay.setImageDrawable(expandIcon);
        }
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        // Unchecked cast: an object that is not a PollChoice throws ClassCastException here.
        PollChoice pollChoice = (PollChoice) object;

        titleOverlay.setText(pollChoice.getName());
        highlightOverlay.setText(pollChoice.getHighlightedText());

        setUpAnimations(pollChoice);
    }

    /**
     * Makes animation starts based on poll status.
     */
    private void setUpAnimations(PollChoice pollChoice) {
        // A mode matching neither case leaves the border, percent and highlight views as the
        // previous bind set them, and only the title animation runs. A null mode throws
        // NullPointerException in the string switch.
        switch (pollChoice.getPollMode()) {
            case "results":
                setUpResultAnimations(pollChoice);
                break;
            case "choices":
                setUpChoicesAnimations();
                break;
        }

        animateTitleIfNeed();
    }


    /**
     * Starts title appear animation if the title is not fully visible yet.
     */
    private void animateTitleIfNeed() {
        // Skips when the title is already opaque, so rebinding does not restart the fade; the end
        // listener pins alpha to exactly 1 so later binds pass this check.
        if (titleOverlay.getAlpha() == 1) return;

        ViewCompat.animate(titleOverlay).alpha(1).setStartDelay(250).setDuration(250).setListener(new ViewPropertyAnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(View view) {
                titleOverlay.setAlpha(1);
            }
        }).start();
    }

    /**
     * Starts animation for poll at Choice mode.
     */
    private void setUpChoicesAnimations() {
        stateOverlay.setVisibility(View.GONE);

        // Selection comes from the item view's selected state, which is set outside this holder.
        if (itemView.isSelected()) {
            AnimationUtils.scaleDown(stateOverlay);
            showBorder(true, highlightColor);
            AnimationUtils.beat(itemView);
        } else {
            showBorder(false, highlightColor);
        }
    }

    /**
     * Starts animation for poll at vote result mode.
     */
    private void setUpResultAnimations(PollChoice pollChoice) {
        // A choice with highlighted text gets the theme's secondary color, or transparent when
        // there is no theme; other choices revert to appColor. That color then drives the border,
        // the label background and the percent overlay.
        if (!TextUtils.isEmpty(pollChoice.getHighlightedText())) {
            highlightColor = theme.map(Theme::getAppSecondaryColor).orElse(Color.TRANSPARENT);

            showBorder(true, highlightColor);
            highlightOverlay.setBackgroundColor(highlightColor);
            highlightOverlay.setVisibility(View.VISIBLE);
        } else {
            highlightColor = appColor;
            showBorder(false, highlightColor);
            highlightOverlay.setVisibility(View.GONE);
        }

        percentView.setVisibility(View.VISIBLE);
        // Count is cast to float so the division is not integer division. Example: 3 of 12 votes
        // gives 0.25, and the counter animates from 0 to 25.
        float percent = (float) pollChoice.getCount() / pollChoice.getTotal();
        int animationDuration = 1000; //ms
        AnimationUtils.percentView(0, (int) (100 * percent), percentView, (long) animationDuration);

        percentOverlay.setVisibility(View.VISIBLE);
        percentOverlay.setBackgroundColor(Utils.adjustAlpha(highlightColor, 0.7f));

        // Example: height 400 px, share 0.25 and edge margin 16 px. The overlay moves from y 400
        // to 400 − 100 − 32 = 268, so 132 px are covered.
        int contentHeight = itemView.getLayoutParams().height;
        float initialOverlayY = contentHeight;
        float finishOverlayY = contentHeight - percent * contentHeight - edgeMarginPx * 2;


        percentOverlay.setY(initialOverlayY);
        // The overlay is reset to the bottom edge before animating, so the result animation
        // replays on every bind.
        percentOverlay.animate().y(finishOverlayY).setInterpolator(new LinearOutSlowInInterpolator()).setDuration(animationDuration).start();
    }

    @Override
    void applyTheme() {
        super.applyTheme();

        contentView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Highlights selected poll.
     *
     * @param enabled       If true, it will set the specified color and specific border size.
     * @param uColor        color for border
     */
    private void showBorder(boolean enabled, int uColor) {

        // A border is drawn only when the item view itself is a RoundRectLayout. It is 7 dp when
        // enabled, and a width of 0 removes it.
        if (itemView instanceof RoundRectLayout){
            RoundRectLayout layout = (RoundRectLayout) itemView;
            layout.setBorderPx(uColor, enabled ? Utils.convertDpToPixels(7) : 0);
        }

    }
}
