/*
 * Transforms ViewPager pages so narrow pages sit centered and shrink with their distance from the
 * current one; onLayoutChanged must be fed the pager's bounds before transformPage does anything.
 */
package com.prinorix.ui.view.featured;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer for pagers whose pages are narrower than the pager: the current page is moved
 * to the middle of the pager and its neighbours are shown slightly smaller.
 */
public class CenteredPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    /**
     * Stays 0 until onLayoutChanged runs, and transformPage leaves pages untouched until then.
     */
    private int pagerWidth = 0;

    /**
     * Gets the pager's horizontal bounds after each layout.
     */
    public void onLayoutChanged(int left, int right) {
        pagerWidth = right - left;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();
        if (pagerWidth <= 0 || pageWidth <= 0) {
            return;
        }
        // The pager puts the current page at its left edge; every page is shifted by the same
        // amount, e.g. 240px pages in a 1200px pager move right by 480px.
        page.setTranslationX((pagerWidth - pageWidth) / 2f);

        // Position counts pager widths; converted to pages, 1 means the next page.
        float pages = Math.abs(position * pagerWidth / pageWidth);
        // Scale falls linearly from 1 to MIN_SCALE over one page; with 240 px pages in a 1200 px
        // pager, position 0.1 is half a page and gives 1 - 0.15 × 0.5 = 0.925.
        float scale = Math.max(MIN_SCALE, 1f - (1f - MIN_SCALE) * Math.min(1f, pages));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
