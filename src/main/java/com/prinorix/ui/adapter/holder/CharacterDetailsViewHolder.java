/*
 * Details-style character tile forced to a square of the configured row square height, with title
 * and description views prepared so that update can fill them.
 */
package com.prinorix.ui.adapter.holder;

import android.widget.FrameLayout;

import com.prinorix.manager.ConfigurationManager;

public class CharacterDetailsViewHolder extends DetailsBaseItemViewHolder {

    public CharacterDetailsViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.CHARACTER));

        int squareSize = ConfigurationManager.getRowSquareHeight();
        itemView.setLayoutParams(
                new FrameLayout.LayoutParams(squareSize, squareSize)
        );

        setUpTitle();
        setUpDescription();
    }
}
