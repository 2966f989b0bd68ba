/*
 * Lists avatar thumbnails and, while more avatars can be loaded, one extra footer row holding a
 * progress spinner. getItemCount adds that footer, getItemViewType places it at index
 * dataSet.size(), and binding it fires the load-more callback once. Item holders come from the
 * overridable createViewHolder, read the theme for margins, corners and borders, and report clicks
 * through OnAvatarItemClickListener. clear and addAllItems change dataSet without calling any
 * notify method, so the list on screen changes only after a later notify.
 */
package com.prinorix.ui.tools.account;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Avatar;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.Optional;

public class ProfileAvatarsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Read directly by subclasses; its size counts avatars only, never the footer.
   */
  protected List<Avatar> dataSet = new ArrayList<>();
  protected OnAvatarItemClickListener listener;

  private static final int VIEW_TYPE_ITEM = 1;
  private static final int VIEW_TYPE_FOOTER = 2;

  private boolean isLoadMoreNeeded = false;
  private OnLoadMoreListener onLoadMoreListener;

  public ProfileAvatarsAdapter(OnAvatarItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if(viewType == VIEW_TYPE_ITEM) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_list_item, parent, false);
      // The holder receives the adapter's single listener once, at creation, not on each bind.
      BaseAvatarViewHolder viewHolder = createViewHolder(itemView);
      viewHolder.setOnClickListener(listener);
      return viewHolder;
    } else {
      View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer, parent, false);
      return new FooterViewHolder(footerView);
    }
  }

  /**
   * Hook for subclasses to supply a different holder for the same item layout.
   */
  protected BaseAvatarViewHolder createViewHolder(View view) {
    return new AvatarViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (getItemViewType(position) == VIEW_TYPE_FOOTER) {

      FooterViewHolder viewHolder = (FooterViewHolder) holder;
      if(isLoadMoreNeeded) {
        // The listener is cleared after one call so later rebinds of the footer do not start
        // another load. setLoadMoreNeeded must be called again with a new listener before the next
        // page can be requested.
        if(onLoadMoreListener != null) {
          onLoadMoreListener.onLoadMore();
          onLoadMoreListener = null;
        }
      }
      // INVISIBLE rather than GONE keeps the footer's space in the layout.
      viewHolder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);

    }else if (getItemViewType(position) == VIEW_TYPE_ITEM) {
      ((BaseAvatarViewHolder) holder).update(getItem(position));
    }
  }

  @Override
  public int getItemCount() {
    // For example, 12 avatars with more to load give 13 rows, the last one being the footer.
    return isLoadMoreNeeded ? dataSet.size() + 1 : dataSet.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Only index dataSet.size() is the footer. When isLoadMoreNeeded is false that index lies past
    // getItemCount and is never bound.
    if(position == dataSet.size()) {
      return VIEW_TYPE_FOOTER;
    }
    return VIEW_TYPE_ITEM;
  }

  public void clear() {
    dataSet.clear();
  }

  public void addAllItems(Collection<Avatar> episodes) {
    dataSet.addAll(episodes);
  }

  public Avatar getItem(int position) {
    Avatar data = null;
    // Returns null for the footer index or any other out-of-range position instead of throwing.
    if (position >= 0 && position < dataSet.size()) {
      data = dataSet.get(position);
    }
    return data;
  }

  /**
   * Both values are replaced together; passing false drops the footer from the count.
   */
  public void setLoadMoreNeeded(boolean isLoadMoreNeeded, OnLoadMoreListener onLoadMoreListener) {
    this.isLoadMoreNeeded = isLoadMoreNeeded;
    this.onLoadMoreListener = onLoadMoreListener;
  }

  public int size() {
    return this.dataSet.size();
  }

  private static class AvatarViewHolder extends BaseAvatarViewHolder {

    public AvatarViewHolder(View view) {
      super(view);
    }

    @Override
    public void update(Avatar avatar) {
      super.update(avatar);
      CODESViewUtils.applyPressedEffect(itemView);
      // A new click listener is set on every bind so a recycled view reports the avatar bound now,
      // not the one it first showed.
      itemView.setOnClickListener(v -> {
        if (clickListener != null) {
          clickListener.onAvatarClick(avatar);
        }
      });
    }

    @Override
    void applyTheme() {
      super.applyTheme();
      // Without a theme every flag is false, so no corners or border are applied.
      boolean applyRoundCornersEffect = theme.map(Theme::isRoundCorners).orElse(false);
      int contentThumbRadius = theme.map(Theme::getContentThumbRadius).orElse(0);

      boolean isContentBorderEnabled = theme.map(Theme::isContentBorderEnabled).orElse(false);
      Integer contentBorderColor = theme.map(Theme::getContentBorderColor).orElse(0);
      Integer contentBorderThicknessPx = theme.map(Theme::getContentBorderThicknessPx).orElse(0);

      if(applyRoundCornersEffect) {
        roundRectLayout.setCornerRadius(contentThumbRadius);
      }
      if(isContentBorderEnabled) {
        roundRectLayout.setBorderPx(contentBorderColor, contentBorderThicknessPx);
      }
    }
  }

  protected abstract static class BaseAvatarViewHolder extends RecyclerView.ViewHolder {

    /**
     * Field initializers run before the constructor body, so theme and edgeMarginPx are ready when
     * the constructor calls the overridable applyTheme.
     */
    Optional<Theme> theme = ConfigurationManager.getTheme();
    protected ImageManager imageManager = App.graph().imageManager();
    protected ImageView image;
    protected RoundRectLayout roundRectLayout;
    protected OnAvatarItemClickListener clickListener;

    private final int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);

    BaseAvatarViewHolder(View view) {
      super(view);
      // The item layout's root view must be a RoundRectLayout, or this cast throws.
      roundRectLayout = (RoundRectLayout) view;
      image = itemView.findViewById(R.id.ivAvatar);
      applyTheme();
    }


    void applyTheme() {
      // Half the edge margin on each side puts a full margin between neighbours. For example, 20
      // px gives 10 px per side and 20 px between two items.
      int halfMargin = edgeMarginPx / 2;
      // The parameters are RecyclerView's type only when the view was inflated against a
      // RecyclerView parent, as onCreateViewHolder does. setAspectRatio(1) then makes the item
      // square.
      if (itemView.getLayoutParams() instanceof RecyclerView.LayoutParams) {
        ((RecyclerView.LayoutParams) (itemView.getLayoutParams())).setMargins(halfMargin, halfMargin, halfMargin, halfMargin);
        ((RoundRectLayout) itemView).setAspectRatio(1.d);
      }
    }

    public void update(Avatar avatar) {
      if (image != null) {
        imageManager.displayImageWithPlaceholder(avatar.getThumbnailUrl(), image, R.drawable.avatar_list_placeholder);
      }
    }

    public void setOnClickListener(
        OnAvatarItemClickListener clickListener) {
      this.clickListener = clickListener;
    }
  }

  private static class FooterViewHolder extends RecyclerView.ViewHolder {
    FooterViewHolder(View view) {
      super(view);
      ProgressBar pb = view.findViewById(R.id.progress);
      if(pb != null) {
        // Multiplying by black and adding 0xFFFFFF turns every pixel of the spinner white.
        pb.getIndeterminateDrawable().setColorFilter(
            new LightingColorFilter(Color.BLACK, 0xFFFFFF));
        pb.setVisibility(View.VISIBLE);
      }
    }
  }

  interface OnAvatarItemClickListener {
    void onAvatarClick(Avatar avatar);
  }

  interface OnLoadMoreListener {
    void onLoadMore();
  }
}
