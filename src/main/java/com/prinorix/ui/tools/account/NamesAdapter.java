/*
 * Keeps a list of name strings and one selected index, and draws one text row per name. Every
 * selection change goes through setSelectedItemPosition, which moveLeft, moveRight and
 * setFirstSelectedItemIfNecessary all call. Each change redraws the old and new rows and passes
 * the new name to the optional listener. A row shows its selected colour only while it is the
 * current one and onFocusChanged has reported focus.
 */
package com.prinorix.ui.tools.account;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NavigableAdapter{

  private Context context;
  private List<String> names;
  /**
   * Set by onFocusChanged. bind combines it with the selection, so the current row looks selected
   * only while the list holds focus.
   */
  private boolean hasFocus = false;
  private OnPositionChangedListener positionChangedListener;
  /**
   * Starts at 0 and stays unchanged when update swaps the list.
   */
  private int currentPosition = 0;

  public interface OnPositionChangedListener {
    void onPositionChanged(String name);
  }

  public NamesAdapter(Context context) {
    this.context = context;
    // Starts empty, so getItemCount is 0 and every selection request is rejected until update is
    // called.
    names = Collections.emptyList();
  }

  public void setPositionChangedListener(OnPositionChangedListener positionChangedListener) {
    this.positionChangedListener = positionChangedListener;
  }

  public void update(List<String> names) {
    // Keeps the caller's list itself rather than a copy, and notifyDataSetChanged then rebinds
    // every row.
    this.names = names;
    notifyDataSetChanged();
  }

  @Override
  public boolean setFirstSelectedItemIfNecessary() {
    if (currentPosition == 0) {
      setSelectedItemPosition(1);
      return true;
    } else {
      return false;
    }
  }

  public boolean setSelectedItemPosition(int position) {
    // Out-of-range input leaves the selection and listener untouched. For example, with three
    // names, positions -1 and 3 both return false.
    if (position < 0 || position >= getItemCount()) {
      return false;
    }

    int oldPosition = currentPosition;
    currentPosition = position;
    // Both rows are notified so the previously current row redraws unselected and the new one
    // redraws selected. If they are the same index, that row is simply redrawn twice.
    notifyItemChanged(oldPosition);
    notifyItemChanged(currentPosition);

    if (positionChangedListener != null) {
      positionChangedListener.onPositionChanged(getName(currentPosition));
    }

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
  public void onFocusChanged(boolean hasFocus) {
    this.hasFocus = hasFocus;
    // Only the current row depends on hasFocus, so it is the only one redrawn.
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
    // With three names and the selection at index 2, the test is 3 < 3, so moveRight returns
    // false.
    return currentPosition + 1 < getItemCount();
  }
  
  @Override

  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_row_name, parent, false);
    return new NameHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((NameHolder) holder).bind(getName(position), isSelectedItem(position), hasFocus);
  }

  private boolean isSelectedItem(int position) {
    return currentPosition == position;
  }

  private String getName(int position) {
    return names.get(position);
  }

  @Override
  public int getItemCount() {
    return names.size();
  }

  private class NameHolder extends RecyclerView.ViewHolder {

    Optional<Theme> theme = ConfigurationManager.getTheme();
    private TextView tvName;

    private NameHolder(View view) {
      super(view);
      int textColor = theme.map(Theme::getTextColor).orElse(0);
      int selectedTextColor = theme.map(Theme::getAppSecondaryColor).orElse(0);

      tvName = view.findViewById(R.id.txt_name);
      Utils.applyFont(tvName, App.graph().fontManager().getSecondaryFont());
      // The selected state is listed first because the first matching state set wins. The empty
      // set matches every state and supplies the default text colour; without a theme both colours
      // fall back to 0.
      tvName.setTextColor(new ColorStateList(new int[][] {
          new int[] { android.R.attr.state_selected },
          new int[]{}
      }, new int [] {selectedTextColor, textColor}));

      ViewGroup.LayoutParams layoutParams = tvName.getLayoutParams();
      // Each row is 15% of the screen width taken from system display metrics, for example 288 px
      // on a screen 1920 px wide.
      layoutParams.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.15);
    }

    private void bind(String name, boolean isSelectedItem, boolean hasFocus) {
      tvName.setSelected(isSelectedItem && hasFocus);
      tvName.setText(name);
    }
  }
}
