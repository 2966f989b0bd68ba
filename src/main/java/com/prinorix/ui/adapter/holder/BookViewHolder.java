/*
 * Compact row for a book with a play icon and a delete button that is visible only while
 * BookManager reports the book as downloaded. Each bind checks that state again and points the
 * delete click at the bound book.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.bookengine.BookManager;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;
import com.prinorix.utils.CODESViewUtils;

public class BookViewHolder extends BaseItemViewHolder {

    private ImageView playView;
    private ImageView deleteButton;

    public BookViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.BOOK));

        applyTheme();

        playView = itemView.findViewById(R.id.play);
        playView.setImageResource(R.drawable.button_play);
        CODESViewUtils.applyPressedEffect(playView);

        deleteButton = itemView.findViewById(R.id.delete);
        CODESViewUtils.applyPressedEffect(deleteButton);
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        updateDeleteButton(object.getId());
        // Rebinding replaces the listener, so a recycled holder never deletes a book it showed
        // earlier. Visibility is checked again right after deleteBook.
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
