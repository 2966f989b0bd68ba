/*
 * Shows one configured content row as a list. onCreate copies theme and constant values into
 * fields (0 or false when absent) and reads the row, its index and the title flag from the
 * arguments. onViewCreated draws the optional title, title image and details control. sendRequest
 * loads items from the local content manager for playlists and favorites, or from the request
 * executor otherwise, and every path ends in onDataReceived, which fills the adapter. An update
 * listener is started in onCreate, resumed and paused together with EventBus registration, and
 * stopped in onDestroy. Subclasses supply paging, grid mode and how the row's child list opens.
 */
package com.prinorix.ui.base.rows;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.event.RecentsUpdatedEvent;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.RowImage;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.settings.DebugSettings;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.TvListFragment;
import com.prinorix.ui.base.single.SectionPageFragment;
import com.prinorix.ui.utils.CenterItemDecoration;
import com.prinorix.ui.utils.CharacterItemDecoration;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class BaseRowFragment extends TvListFragment {

  /**
   * Argument keys read back in onCreate; a fragment built without arguments keeps a null row, a
   * shown title and index 0.
   */
  protected static final String PARAM_ROW = "param_row";
  protected static final String PARAM_INDEX = "param_index";
  protected static final String PARAM_IS_ENABLE_TITLE = "param_isEnableTitle";
  private ImageView emptyIconView;
  private TextView emptyTextView;

  /**
   * Null when no arguments were given; onViewCreated and sendRequest check for this before using
   * it.
   */
  protected Row row;
  protected View rowHeaderView;
  //Colors for the row header background and the row title
  protected int contentHeaderBackgroundColor;
  protected int homeRowTitleColor;
  protected boolean contentDetailsAsViewAllEnabled;
  protected boolean contentDetailViewAllBorderEnabled;
  protected boolean forceUppercaseRowTitles;
  protected boolean generalShowDetails;
  protected int emptyControllerIndicatorColor;
  protected boolean emptyControllersHeaderEnabled;
  protected boolean isEnableTitle = true;
  protected int shadowColor;
  protected float shadowOpacity;
  protected int shadowRadius;
  protected Integer rowIndex = 0;
  protected boolean videoDetailViewEnabled;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // theme and constants are Optionals from the superclass, so each setting falls back to 0, 0f
    // or false when no configuration is present.
    this.contentHeaderBackgroundColor = theme.map(Theme::getContentHeaderBackgroundColor).orElse(0);
    this.homeRowTitleColor = theme.map(Theme::getHomeRowTitleColor).orElse(0);
    this.forceUppercaseRowTitles = theme.map(Theme::isForceUppercaseRowTitles).orElse(false);
    this.contentDetailsAsViewAllEnabled = theme.map(Theme::isContentDetailsAsViewAllEnabled).orElse(false);
    this.contentDetailViewAllBorderEnabled = theme.map(Theme::isContentDetailViewAllBorderEnabled).orElse(false);
    this.generalShowDetails = theme.map(Theme::isGeneralShowDetails).orElse(false);
    this.emptyControllersHeaderEnabled = constants.map(Constants::isEmptyControllersHeaderEnabled).orElse(false);
    this.emptyControllerIndicatorColor = theme.map(Theme::getEmptyControllerIndicatorColor).orElse(0);
    this.shadowColor = theme.map(Theme::getShadowColor).orElse(0);
    this.shadowOpacity = theme.map(Theme::getShadowOpacity).orElse(0f);
    this.shadowRadius = theme.map(Theme::getShadowRadius).orElse(0);
    this.videoDetailViewEnabled = constants.map(Constants::isVideoDetailViewEnabled).orElse(false);

    // When a Bundle exists but lacks a key, getBoolean yields false and getInt yields 0, so a
    // missing title flag hides the title.
    if (getArguments() != null) {
      final Bundle arguments = getArguments();
      this.row = (Row) arguments.getSerializable(PARAM_ROW);
      this.isEnableTitle = arguments.getBoolean(PARAM_IS_ENABLE_TITLE);
      this.rowIndex = arguments.getInt(PARAM_INDEX);
    }
    // Created after the arguments are read so the listener receives the actual row; onResume later
    // asks it whether a refresh is pending.
    updateEventListener = new UpdateEventListener(row);
    updateEventListener.start();
  }

  @SuppressWarnings("unchecked")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_row_list, container, false);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // These views are assigned before super.onViewCreated runs, so they are already set if the
    // superclass setup leads into checkEmptyResult or the empty-state updates.
    emptyIconView = view.findViewById(R.id.emptyIconView);
    emptyTextView = view.findViewById(R.id.emptyTextView);
    rowHeaderView = view.findViewById(R.id.layoutRowHeader);
    super.onViewCreated(view, savedInstanceState);

    CODESViewUtils.setMargins(emptyIconView, edgeMarginPx);
    Utils.applyFont(emptyTextView, fontManager.getSecondaryFont(), emptyControllerIndicatorColor);

    // Draw the row title only when it is enabled
    if (row != null && isEnableTitle) {
      setUpTitle(view);
      setUpTitleImage(view);
    } else {
      CODESViewUtils.setVisibility(view.findViewById(R.id.row_title), View.GONE);
    }

    // Bound to the view lifecycle, so updates stop with the view; each playing item is pushed into
    // the adapter unless it is a linear video, and nothing happens before the adapter exists.
    PlayingContentLiveData
        .instance()
        .observe(
            getViewLifecycleOwner(),
            content -> {
              if (!Objects.isNull(adapter) && !isLinearVideo(content)) {
                adapter.updateItem(content);
              }
            }
        );
  }

  /**
   * The type check runs first, so the cast to Video only happens for video objects.
   */
  private boolean isLinearVideo(CODESContentObject content) {
    return ObjectType.VIDEO.isTypeFor(content) && ((Video) content).checkVideoType("linear");
  }

  protected void setUpTitle(final View parentView) {
    final TextView titleView = parentView.findViewById(R.id.row_title);

    // The left margin comes from getLeftTitleMargin so subclasses can shift only that side.
    CODESViewUtils.setMargins(titleView, getLeftTitleMargin(), edgeMarginPx, edgeMarginPx, edgeMarginPx);
    if (titleView == null) return;
    // A row counts as a plain slider when its scale is exactly 1, it uses slider style, and
    // neither details nor a banner are shown. For example, scale 1 with both flags false hides the
    // title, while scale 1.5 keeps it.
    final var scaleFactorIsDefault = Objects.equals(row.getScaleFactor(), 1f);
    final var isSliderWithoutBanner = scaleFactorIsDefault && row.isStyleSlider() && (!generalShowDetails && !bannerEnabled);
    // hide empty titles and plain sliders
    if (TextUtils.isEmpty(row.getTitle()) || isSliderWithoutBanner) {
      titleView.setVisibility(View.GONE);
      return;
    }
    // The header background is coloured only when a title will actually be shown.
    CODESViewUtils.setBackgroundColor(rowHeaderView, contentHeaderBackgroundColor);
    // set title
    final var title = row.getTitle();
    titleView.setText(forceUppercaseRowTitles ? title.toUpperCase() : title);
    Utils.applyFont(titleView, fontManager.getHomeRowTitleFont(), homeRowTitleColor);

    // Clicked action
    if (!Common.isTV()) {
      // rows with details or grid style open their child list
      if (row.getDetail() != null || row.isStyleGrid()) {
        // show the details button or arrow
        int fontSize = fontManager.getNavTitleFont().getSize();
        // The button text uses half the nav title font size and the arrow uses the full size; with
        // size 20 the button text is 10.
        if (contentDetailsAsViewAllEnabled) {
          setUpDetailsButton(parentView, fontSize / 2);
        } else {
          setUpDetailsArrow(parentView, fontSize);
        }

        // Only set on non-TV devices; on TV the title gets no click handler from this method.
        titleView.setOnClickListener(v -> openChild());
      } else {
        titleView.setOnClickListener(this::onClickTitle);
      }
    }

    // When the row title colour equals the general text colour, a shadow layer is added to the
    // title.
    if (homeRowTitleColor == textColor) {
      ConfigurationManager.setShadowLayer(titleView);
    }
  }

  /**
   * Override point for the title's left margin; by default it matches the other edges.
   */
  protected int getLeftTitleMargin() {
    return edgeMarginPx;
  }

  private void setUpTitleImage(final View parentView) {
    final ImageView imageView = parentView.findViewById(R.id.view_row_image);
    final var roundRectLayout = (RoundRectLayout) parentView.findViewById(R.id.layout_row_image);

    // A missing image or an empty URL hides the image container and skips all sizing.
    final var url = row.getImage().map(RowImage::getUrl).orElse("");
    if (TextUtils.isEmpty(url)) {
      roundRectLayout.setVisibility(View.GONE);
      return;
    }
    // The container height is always the nav title font size converted from dp to pixels, and
    // missing image dimensions fall back to that same value, giving a ratio of 1.
    final var defaultSize = Utils.convertDpToPixels(fontManager.getNavTitleFont().getSize());
    final var imageWidth = row.getImage().map(RowImage::getWidth).orElse(defaultSize);
    final var imageHeight = row.getImage().map(RowImage::getHeight).orElse(defaultSize);
    roundRectLayout.setVisibility(View.VISIBLE);
    roundRectLayout.getLayoutParams().height = defaultSize;
    if (!Common.isTV()) {
      CODESViewUtils.setMargins(roundRectLayout, edgeMarginPx, 0, 0, 0);
    }
    // For example, a 300 by 100 image gives an aspect ratio of 3.0 for the container.
    final var aspectRatio = (float) imageWidth / (float) imageHeight;
    roundRectLayout.setAspectRatio(aspectRatio);
    roundRectLayout.setShadow(Utils.adjustAlpha(shadowColor, shadowOpacity), shadowRadius);

    App.graph().imageManager().displayImage(url, imageView);
    imageView.setOnClickListener(this::onClickTitle);
  }

  private void onClickTitle(final View v) {
    // Routes the row link first, or its debug override when one is set; only if that route is not
    // handled does it route the reference object, again preferring a debug override.
    if (!RoutingManager.route(DebugSettings.get().getTestRowTitleLink().orElse(row.getLink()))) {
      RoutingManager.route(DebugSettings.get().getTestRowTitleReferenceObject().orElse(row.getReferenceObject()));
    }
  }

  private void setUpDetailsButton(final @NonNull View parentView, int detailsTextSize) {
    final TextView detailsTextView = parentView.findViewById(R.id.detailsIconView);

    Utils.applyFontWithSize(detailsTextView, fontManager.getSecondaryFont(), detailsTextSize);
    detailsTextView.setPadding(edgeMarginPx, 0, edgeMarginPx, 0);

    detailsTextView.setOnClickListener(v -> openChild());

    if (contentDetailViewAllBorderEnabled) {
      // Optional outline: transparent fill, corner radius 20, stroke width 2, in the text colour
      // at 25% alpha.
      detailsTextView.setBackground(DrawableUtils.getRoundDrawable(Color.TRANSPARENT, 20f, 2, Utils.adjustAlpha(textColor, 0.25f)));
    }
  }

  private void setUpDetailsArrow(final @NonNull View parentView, int detailsTextSize) {
    final View detailsButton = parentView.findViewById(R.id.arrowBtn);

    //btnHeight and btnWidth will be slightly smaller than other icons text.
    int btnHeight = (int) (detailsTextSize * 0.6);
    int btnWidth = (int) (detailsTextSize * 0.6);
    detailsButton.getLayoutParams().width = btnWidth;
    detailsButton.getLayoutParams().height = btnHeight;
    //Padding and height/width are tweaked to align with text.
    detailsButton.setPadding(0, detailsTextSize / 3, 0, 0);
    detailsButton.setVisibility(View.VISIBLE);
    detailsButton.setOnClickListener(v -> openChild());
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener is resumed before the refresh check, and the bus is registered only while
    // resumed, so events posted while paused are not delivered here; refreshRequired decides
    // whether to reload on return.
    updateEventListener.onResume();
    EventBus.getDefault().register(this);
    if (updateEventListener.refreshRequired()) {
      onRefresh();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    updateEventListener.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFavoritesRefresh(final FavoritesUpdatedEvent event) {
    // Each bus handler runs on the main thread and reloads only when the row holds the matching
    // kind of content.
    if (row.containsFavorites()) {
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRecentsRefresh(final RecentsUpdatedEvent event) {
    if (row.containsRecents()) {
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPlaylistUpdated(final PlaylistUpdatedEvent event) {
    // Playlist changes also reload only when the event asks for a UI refresh.
    if (row.containsPlaylists() && event.uiRefreshRequired()) {
      onRefresh();
    }
  }

  /**
   * Called from onDataReceived with true while the loaded total is below the server's total result
   * count.
   */
  protected abstract void handleMoreLoading(boolean hasMore);

  @Override
  protected void openInfo(final CODESObject data) {
    // Videos open an episode description and everything else is cast to a content object; the
    // fragment replaces layoutRow on the child back stack, which the next onDataReceived pops.
    final var infoFragment = ObjectType.VIDEO.isTypeFor(data) ? EpisodeDescriptionFragment.newInstance((Video) data)
        : BaseDescriptionFragment.newInstance((CODESContentObject) data);

    getChildFragmentManager().beginTransaction().replace(R.id.layoutRow, infoFragment).addToBackStack(null).commit();
  }

  protected abstract boolean isGridMode();

  protected abstract void openChild();

  /**
   * Does nothing for rows.
   */
  @Override
  public void updateParentFooter() {

  }

  @Override
  protected RecyclerView.ItemDecoration getItemDecoration() {
    // Grid rows centre items across the screen width minus both edge margins; with 1080 px and 16
    // px margins that width is 1048. Character rows use 1 dp spacing on TV and half the edge
    // margin elsewhere.
    if (row.isStyleGrid()) {
      final int width = Resources.getSystem().getDisplayMetrics().widthPixels - (edgeMarginPx * 2);
      return new CenterItemDecoration(row.getFormat().getItemsPerRowCount(), width);
    } else if (row.isContainCharacters()) {
      if (Common.isTV()) {
        return new CharacterItemDecoration(Utils.convertDpToPixels(1f));
      } else {
        return new CharacterItemDecoration(edgeMarginPx / 2);
      }
    } else {
      return super.getItemDecoration();
    }
  }

  @Override
  protected void sendRequest(int startIndex) {
    // Without a row there is nothing to load, so the whole fragment view is hidden.
    if (row == null) {
      CODESViewUtils.setVisibility(getView(), View.GONE);
      return;
    }
    // Rows meant for signed-in users are hidden for anonymous users without making any request.
    if (row.forAuthenticatedUser() && !UserInfoLiveData.isLoggedIn()) {
      // Do not make request for locked objects and
      // hide the list completely.
      CODESViewUtils.setVisibility(getView(), View.GONE);
    } else {
      // send request or retrieve from cache
      final RequestExecutor.DataRequestParameters params = new RequestExecutor.DataRequestParameters().setStartIndex(startIndex);
      if (null == params) {
        CODESViewUtils.setVisibility(getView(), View.GONE);
        return;
      }

      boolean playlistMode = row.containsPlaylists();
      boolean favoritesMode = row.containsFavorites();

      // Playlist and favorite rows always bypass caching.
      if (playlistMode || favoritesMode) {
        params.setAllowCaching(false);
      }
      // If the app graph or its local content manager is missing, the request is dropped with no
      // change to visibility.
      if (null == App.graph() || null == App.graph().localContentManager()) return;
      //Playlists and favorites come from the local content manager, everything else from a network request
      if (playlistMode) {
        // A row that holds both playlists and favorites loads as playlists.
        App.graph().localContentManager().loadPlaylists(row, params, this::onDataReceived);
      } else if (favoritesMode) {
        App.graph().localContentManager().loadFavorites(row, params, this::onDataReceived);
      } else if (null != App.graph().requestExecutor()) {
        App.graph().requestExecutor().loadDataAsync(row, params, this::onDataReceived);
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected void onDataReceived(ContentResponseContainer<CODESObject> response) {
    try {
      // Progress is hidden first, so it also disappears when the data is null or an exception is
      // thrown.
      hideProgress();

      // If fragment is still attached
      if (isAdded()) {
        // Clean backstack whenever new data is received.
        final var childFragmentManager = getChildFragmentManager();
        // Pops one back stack entry per response, closing an info panel opened through openInfo.
        if (childFragmentManager.getBackStackEntryCount() > 0) {
          childFragmentManager.popBackStack();
        }
      }

      // Check arrived data before putting to adapter
      final DataContent<CODESObject> data = response.getData();

      // Null data returns without touching the empty state or the adapter.
      if (data == null) return;

      updateEmptyIcon(data.getEmptyIcon());
      updateEmptyText(data.getEmptyText());
      // retrieve list of incoming objects
      List<CODESObject> list = getProcessedItems(data, row);
      Timber.d("onDataReceived: %s", list.size());

      // override list for Posts
      List<CODESObject> overridenList = new ArrayList<>();

      // Posts are replaced by their first package and posts without packages are dropped. For
      // example, a video, a post with two packages and an empty post give a two-item list.
      if (!list.isEmpty()) {
        // Add items
        // if we are trying to insert post, it needs to be converted to package
        for (CODESObject codesObject : list) {
          if (ObjectType.POST.isTypeFor(codesObject) && ((CODESContentObject) codesObject).getPackages().size() > 0) {
            overridenList.add(((CODESContentObject) codesObject).getPackages().get(0));
          } else if (!ObjectType.POST.isTypeFor(codesObject)) {
            overridenList.add(codesObject);
          }
        }
        
        // A debug test cell, when configured, is added before this page's items.
        DebugSettings.get().getTestCellItem().ifPresent(adapter::addItem);
        adapter.addAllItems(overridenList);

        // The total grows by the raw page size, dropped posts included, and is compared with
        // totalResults. For example, 20 already loaded plus 10 received gives 30 < 40, so more
        // loading stays on.
        adapter.setTotalAdapterSize(adapter.getTotalAdapterSize() + list.size());
        // Emptiness is judged on the adapter's contents, so earlier pages keep the row visible.
        checkEmptyResult(adapter.size() == 0);
        handleMoreLoading(adapter.getTotalAdapterSize() < response.getData().getTotalResults());

        try {
          // Items are already added when this throws; the refresh is skipped with a warning.
          adapter.notifyDataSetChanged();
        } catch (final IllegalStateException e) {
          Timber.w("Can't notify when Recycler View Scrolling");
        }
      } else {
        Timber.w("list objects for '%s' is empty", row.getEndpoint());
        // An empty page is reported as an empty result whatever the adapter already holds.
        checkEmptyResult(true);
      }
    } catch (DataRequestException | IllegalStateException e) {
      Timber.e(e);
      checkEmptyResult(true);
    }
  }

  private void updateEmptyIcon(final String emptyIconName) {
    if (null != emptyIconView) {
      // The icon name is resolved to a drawable id; a result of 0 or less hides the icon.
      final int emptyIconResId = Utils.getDrawableResId(getContext(), emptyIconName);
      if (emptyIconResId > 0) {
        emptyIconView.setImageResource(emptyIconResId);
        emptyIconView.setVisibility(View.VISIBLE);
      } else {
        emptyIconView.setVisibility(View.GONE);
      }
    }
  }

  private void updateEmptyText(final String emptyText) {
    if (null != emptyTextView) {
      if (!TextUtils.isEmpty(emptyText)) {
        emptyTextView.setText(emptyText);
        emptyTextView.setVisibility(View.VISIBLE);
      } else {
        emptyTextView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Performs check on empty response and hides elements if necessary
   *
   * @param isEmpty true if response was empty
   */
  protected void checkEmptyResult(boolean isEmpty) {
    // With the empty-controllers header on, the header and row stay visible even for empty results
    // and the parent section is not told; otherwise both follow isEmpty and a SectionPageFragment
    // parent learns whether the row has content.
    if (emptyControllersHeaderEnabled) {
      CODESViewUtils.setVisibility(rowHeaderView, View.VISIBLE);
      CODESViewUtils.setVisibility(getView(), View.VISIBLE);
    } else {
      if (getView() != null) {
        CODESViewUtils.setVisibility(rowHeaderView, isEmpty ? View.GONE : View.VISIBLE);
        CODESViewUtils.setVisibility(getView(), isEmpty ? View.GONE : View.VISIBLE);
      }
      if (getParentFragment() instanceof SectionPageFragment) {
        ((SectionPageFragment) getParentFragment()).checkIfNotEmpty(!isEmpty);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The listener is stopped before the superclass teardown.
    updateEventListener.stop();
    super.onDestroy();
  }

  @Override
  protected void onAdapterItemClicked(View view, CODESObject codesObject) {
    boolean isVideoCase = codesObject instanceof Video;
    // Taps on a video, except on its info view, record watching history: favorites rows record the
    // show by id, other rows record the video only when the video detail view is off or a banner
    // is shown. Every tap is then passed to the superclass.
    if (isVideoCase && (view.getId() != R.id.info)) {
      Video v = (Video) codesObject;
      if (row.containsFavorites()) {
        App.graph().localContentManager().addShowToRecentlyWatched(v.getId());
      } else if (!videoDetailViewEnabled || bannerEnabled) {
        App.graph().localContentManager().addToRecentlyWatched(v);
      }
    }
    // Handle other
    super.onAdapterItemClicked(view, codesObject);
  }

  @Override
  protected void setUpAdapter() {
    final var builder = new AdapterParameters.Builder();

    // Details are shown below items only when general details are on and there is no banner.
    if (generalShowDetails && !bannerEnabled) {
      builder.showDetailsBellow(true);
    }

    builder.setScaleFactor(getScaleFactor());
    // True only when the row's section equals "assets" ignoring case; a null row or section gives
    // false. It drives both wide-screen mode and the assets flag.
    final var isInAssets =
        Optional.ofNullable(row)
            .map(Row::getSection)
            .map("assets"::equalsIgnoreCase)
            .orElse(false);

    builder.showVideoDetails(videoDetailViewEnabled);
    builder.inCollection(isGridMode());
    builder.wideScreenMode(isInAssets);
    builder.isInAssets(isInAssets);
    adapter = GeneralRecyclerItemsAdapter.newInstance(this, builder.build());
    adapter.setRow(row);
  }

  private float getScaleFactor() {
    // An explicit row scale wins. Otherwise a TV slider without a banner uses the theme's
    // slider-as-table factor, defaulting to 1. For example, a row at 1 on TV with theme 0.8 gives
    // 0.8.
    if (row.getScaleFactor() != 1) {
      return row.getScaleFactor();
    }

    if (Common.isTV() && row.isStyleSlider() && !bannerEnabled) {
      return theme.map(Theme::getSliderAsTableScaleFactor).orElse(1f);
    }

    return 1f;
  }

  @Override
  public void showLoginAlert(int messageResId, int analyticsEventResId) {
    if (getActivity() != null) {
      // Without an activity no alert is shown; the confirm action logs the analytics event and
      // then navigates to the login and registration screen.
      DialogUtils.showLoginAlert(getActivity(), messageResId, analyticsEventResId, (dialog, which) -> {
        AnalyticsManager.logEvent(analyticsEventResId, "Alert", "Login/Register");
        redirectToNav("loginregister");
      });
    }
  }

  /**
   * Set in onCreate and used by onResume, onPause and onDestroy, so those callbacks rely on
   * onCreate having run first.
   */
  private UpdateEventListener updateEventListener;
}
