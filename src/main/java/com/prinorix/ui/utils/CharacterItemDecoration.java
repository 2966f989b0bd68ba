/*
 * Puts the same gap above and below every item and no gap at the sides, so adjacent items end up
 * twice the value apart.
 */
package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CharacterItemDecoration extends RecyclerView.ItemDecoration {

    private final int spaceValue;

    public CharacterItemDecoration(int spaceInPixels) {
        this.spaceValue = spaceInPixels;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = 0;
        outRect.right = 0;
        outRect.top = spaceValue;
        outRect.bottom = spaceValue;
    }
}
