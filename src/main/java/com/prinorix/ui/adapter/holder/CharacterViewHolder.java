/*
 * Character tile whose item view is forced, through FrameLayout params, to a square sized by the
 * configured row square height.
 */
package com.prinorix.ui.adapter.holder;

import android.widget.FrameLayout;

import com.prinorix.manager.ConfigurationManager;

public class CharacterViewHolder extends BaseItemViewHolder {

    public CharacterViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.CHARACTER));

        int squareSize = ConfigurationManager.getRowSquareHeight();
        itemView.setLayoutParams(
                new FrameLayout.LayoutParams(squareSize, squareSize)
        );
    }
}
