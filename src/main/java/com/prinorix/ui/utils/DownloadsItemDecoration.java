/*
 * Adds equal horizontal spacing around each RecyclerView item and none vertically.
 */
package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link androidx.recyclerview.widget.RecyclerView.ItemDecoration}  that inserts padding in between items
 */
public class DownloadsItemDecoration extends RecyclerView.ItemDecoration {
    private final int spaceValue;

    public DownloadsItemDecoration(int space) {
        spaceValue = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Both sides get the space, so a space of 8 puts items 16 apart and 8 from the edges.
        outRect.top = 0;
        outRect.left = spaceValue;
        outRect.right = spaceValue;
        outRect.bottom = 0;
    }
}
