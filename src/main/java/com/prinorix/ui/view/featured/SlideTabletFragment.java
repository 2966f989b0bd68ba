/*
 * Swaps the slide's image holder for a RoundRectLayout inset by the theme's edge margin on all
 * sides, so several slides keep a gap between them; rounding and the border are applied only when
 * the theme turns them on.
 */
package com.prinorix.ui.view.featured;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;

/**
 * Tablet slide: the picture sits in a rounded frame with a margin, since several slides show side
 * by side.
 */
public class SlideTabletFragment extends SlideFragment {

    public static SlideTabletFragment newInstance(CODESContentObject object) {
        return withObject(new SlideTabletFragment(), object);
    }

    @Override
    protected ViewGroup createImageParent(FrameLayout root) {
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        RoundRectLayout frame = new RoundRectLayout(root.getContext());
        if (theme.map(Theme::isRoundCorners).orElse(false)) {
            frame.setCornerRadius(theme.map(Theme::getContentThumbSliderRadius).orElse(0));
        }
        if (theme.map(Theme::isContentBorderEnabled).orElse(false)) {
            frame.setBorderPx(theme.map(Theme::getContentBorderColor).orElse(0),
                    theme.map(Theme::getContentBorderThicknessPx).orElse(0));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        root.addView(frame, params);
        // Returning the frame makes SlideFragment add the image and the title overlay to it rather
        // than to the page, while the click listener and the pressed effect stay on the page.
        return frame;
    }
}
