/*
 * Details-style row for a book with a fixed play icon, a themed image layout and a delete button.
 * The delete button is shown only while BookManager reports the book as downloaded. Each bind
 * refreshes that visibility and rewires the delete click to the id of the bound book.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.bookengine.BookManager;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;

public class BookDetailsViewHolder extends DetailsBaseItemViewHolder{

    private ImageView playBtn;
    private ImageView deleteButton;

    public BookDetailsViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.BOOK));

        playBtn = itemView.findViewById(R.id.play);
        playBtn.setImageResource(R.drawable.button_play);
        CODESViewUtils.applyPressedEffect(playBtn);

        deleteButton = itemView.findViewById(R.id.delete);
        CODESViewUtils.applyPressedEffect(deleteButton);
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        // The image layout is resized and restyled from the theme on every bind, because
        // applyThemeForImageLayout replaces its layout params.
        RoundRectLayout itemLayout = itemView.findViewById(R.id.item_layout);
        applyThemeForImageLayout(itemLayout);

        updateDeleteButton(object.getId());
        // The listener is replaced on every bind, so it captures the current object. After
        // deleteBook the download state is read again, which hides the button once BookManager no
        // longer reports the book as downloaded.
        deleteButton.setOnClickListener(view -> {
            BookManager.getInstance().deleteBook(object.getId());
            updateDeleteButton(object.getId());
        });
    }

    private void updateDeleteButton(String objectId) {
        boolean download = BookManager.getInstance().isBookDownloaded(objectId);
        deleteButton.setVisibility(download ? View.VISIBLE : View.GONE);
    }
}
