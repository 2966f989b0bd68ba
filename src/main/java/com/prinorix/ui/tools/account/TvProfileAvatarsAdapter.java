/*
 * Adds D-pad selection to the avatar list. currentPosition is -1 until something is selected,
 * moves stay within dataSet so the footer is never selected, and each new selection is passed to
 * the click listener at once. The holder draws an item as selected only when it is the current one
 * and the adapter has focus. It also sizes each item to the theme's fixed avatar width.
 */
package com.prinorix.ui.tools.account;

import android.view.View;
import android.view.ViewGroup;

import com.prinorix.entity.Avatar;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;

public class TvProfileAvatarsAdapter extends ProfileAvatarsAdapter implements NavigableAdapter {

  private int currentPosition = -1;
  private boolean hasFocus = false;

  public TvProfileAvatarsAdapter(OnAvatarItemClickListener listener) {
    super(listener);
  }

  @Override
  protected BaseAvatarViewHolder createViewHolder(View view) {
    return new TvAvatarViewHolder(view);
  }

  public void onSelectedPositionChanged() {
    Avatar selectedAvatar = getItem(currentPosition);
    listener.onAvatarClick(selectedAvatar);
  }

  public boolean setSelectedItemPosition(int position) {
    // Bounded by dataSet rather than getItemCount, so the load-more footer cannot be selected.
    if (position < 0 || position >= dataSet.size() ) {
      return false;
    }

    int oldPosition = currentPosition;
    currentPosition = position;
    notifyItemChanged(oldPosition);
    notifyItemChanged(currentPosition);
    // Selecting an avatar acts like clicking it.
    onSelectedPositionChanged();
    return true;
  }

  @Override
  public boolean moveRight() {
    if (isRightMovePossible()) {
      setSelectedItemPosition(currentPosition + 1);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean moveLeft() {
    if (isLeftMovePossible()) {
      setSelectedItemPosition(currentPosition - 1);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean setFirstSelectedItemIfNecessary() {
    // -1 means nothing is selected yet, so only the first call selects index 0.
    if (currentPosition == -1) {
      setSelectedItemPosition(0);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onFocusChanged(boolean hasFocus) {
    this.hasFocus = hasFocus;
    notifyItemChanged(currentPosition);
  }

  @Override
  public int getCurrentPosition() {
    return currentPosition;
  }

  private boolean isLeftMovePossible() {
    return currentPosition - 1 >= 0;
  }

  private boolean isRightMovePossible() {
    return currentPosition + 1 < dataSet.size();
  }

  private class TvAvatarViewHolder extends BaseAvatarViewHolder {
    TvAvatarViewHolder(View view) {
      super(view);
    }

    @Override
    public void update(Avatar avatar) {
      super.update(avatar);
      // The notifyItemChanged calls in setSelectedItemPosition and onFocusChanged rebind through
      // here, so the selected look follows currentPosition and hasFocus.
      roundRectLayout.setSelected(getLayoutPosition() == currentPosition && hasFocus);
    }

    @Override
    void applyTheme() {
      super.applyTheme();

      // The corner radius is applied here without the isRoundCorners check used by the default
      // holder, after the base margins and square aspect are set.
      int thumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);

      final int width = theme.map(Theme::getAvatarThumbWidthPx).orElse(0);

      ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
      layoutParams.width = width;
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      ((RoundRectLayout) itemView).setCornerRadius(thumbRadius);
    }
  }

}
