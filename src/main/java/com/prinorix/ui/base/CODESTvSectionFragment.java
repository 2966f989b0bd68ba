/*
 * Builds a TV section screen from a Section in the arguments, with a toolbar, footer, optional
 * banner and a TVSectionLinearLayout of row fragments that reports navigation back to this
 * fragment. onCreate reads theme flags and sizes, onViewCreated lays out the banner or header
 * space, and onResume adds missing row fragments. The fragment listens for EventBus events from
 * onResume until onPause. Footer events are debounced and turned into a title and description for
 * the footer, toolbar and banner, and rows-updated events make the layout recompute its selected
 * position.
 */
package com.prinorix.ui.base;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.InlineAction;
import com.prinorix.entity.InlineText;
import com.prinorix.entity.News;
import com.prinorix.entity.ObjectType;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.ui.view.custom.tv.TVBanner;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;
import com.prinorix.ui.view.custom.tv.TVToolBar;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CODESTvSectionFragment extends BaseFragment implements TVSectionLinearLayout.NavigationListener, ToolBarListener {

    /**
     * This class does not extend CODESBaseSectionFragment, so it declares its own key with the
     * same value.
     */
    private static final String PARAM_SECTION = "section";

    private Section section;

    private TVSectionLinearLayout rowsLayout;

    private Space videoHeaderSpace;
    private TVToolBar toolBar;

    private TVFooter footerView;

    private TVBanner bannerView;

    private LinearLayout bannerFooterGradient;
    private boolean bannerEnabled;
    private boolean generalShowDetails;
    /**
     * Passed to Utils.percentFromScreenHeight to get the rows' top margin when the banner is
     * enabled.
     */
    private float bannerHeight;

    /**
     * Also converted by percentFromScreenHeight, then tvHeaderTopMarginPx is added to size the
     * header item.
     */
    private float tvHeaderHeight;
    private int tvHeaderTopMarginPx;

    /**
     * Holds the pending footer refresh so onFooterUpdate can cancel it. It is bound to the looper
     * of the thread that constructs the fragment.
     */
    final Handler footerUpdateHandler = new Handler();

    public static CODESTvSectionFragment newInstance(Section section) {

        CODESTvSectionFragment fragment = new CODESTvSectionFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_SECTION, section);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate");
        bannerEnabled = theme.map(Theme::isBannerEnabled).orElse(false);
        generalShowDetails = theme.map(Theme::isGeneralShowDetails).orElse(false);

        bannerHeight = theme.map(Theme::getBannerHeight).orElse(0F);

        tvHeaderHeight = theme.map(Theme::getTVHeaderHeight).orElse(0F);
        tvHeaderTopMarginPx = theme.map(Theme::getTVHeaderTopMarginPx).orElse(0);

        if (getArguments() != null) {
            section = (Section) getArguments().getSerializable(PARAM_SECTION);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Timber.d("onCreateView");

        return inflater.inflate(R.layout.fragment_tv_section, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("onViewCreated");

        toolBar = view.findViewById(R.id.tvToolBar);

        footerView = view.findViewById(R.id.footerView);

        bannerFooterGradient = view.findViewById(R.id.bannerFooterGradient);
        bannerView = view.findViewById(R.id.bannerView);

        videoHeaderSpace = view.findViewById(R.id.space_video_header);

        theme.ifPresent((t) -> {
            if (getContext() != null) {
                final String appBk = t.getAppBackground(getContext());
                if (appBk != null) {
                    Utils.setBackground(getContext(), view, appBk);
                }
            }
        });

        // Hides the footer when general details are shown; the banner branch below hides it as
        // well.
        if (generalShowDetails) {
            footerView.setVisibility(View.GONE);
        }

        // The banner replaces the toolbar and footer, and a 70% opaque gradient is laid over the
        // banner's bottom edge.
        if (bannerEnabled) {
            bannerView.setVisibility(View.VISIBLE);
            toolBar.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);

            bannerFooterGradient.setVisibility(View.VISIBLE);
            bannerFooterGradient.setAlpha(0.7f);

            // The gradient runs from the opaque app background at the bottom to fully transparent
            // at the top. A longer color such as #112233aa is cut to #112233 first, giving
            // #112233ff and #11223300. A value without # leaves the gradient unset.
            String backgroundHex = this.theme.map(t -> t.getAppBackground(getContext())).orElse(null);
            if (backgroundHex != null && backgroundHex.contains("#")) {
                if (backgroundHex.length() > 7) {
                    backgroundHex = backgroundHex.substring(0, 7);
                }
                String opaqueBackground = backgroundHex + "ff";
                String transparentBackground = backgroundHex + "00";
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Utils.parseColor(opaqueBackground), Utils.parseColor(transparentBackground)});
                drawable.setCornerRadius(0);
                bannerFooterGradient.setBackground(drawable);
            }

        } else {
            bannerView.setVisibility(View.GONE);
        }
        rowsLayout = view.findViewById(R.id.rows);

        rowsLayout.setNavigationListener(this);

        // A video header takes precedence and hides the toolbar. Otherwise the banner pushes the
        // rows down by its height with no header item, or, without a banner, the header item is
        // sized from the theme header height plus the top margin.
        if (CODESViewUtils.updateVideoHeader(section, videoHeaderSpace, theme)) {
            toolBar.setVisibility(View.GONE);
        } else if (bannerEnabled) {
            rowsLayout.setHeaderItemHeight(0);
            FrameLayout.LayoutParams rowslp = (FrameLayout.LayoutParams) rowsLayout.getLayoutParams();
            rowslp.topMargin = Utils.percentFromScreenHeight(bannerHeight);
            rowsLayout.setLayoutParams(rowslp);

        } else {
            rowsLayout.setHeaderItemHeight(Utils.percentFromScreenHeight(tvHeaderHeight) + tvHeaderTopMarginPx);
        }

        rowsLayout.setHeaderEnabled();

        rowsLayout.setSelectedItem(1);

        // We need to notify the layout AFTER it is drawn.
        rowsLayout.postDelayed(() -> rowsLayout.startAnimations(), 1000);

    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");

        // Rows are added before registering, and onPause unregisters, so events are received only
        // while the fragment is resumed.
        updateRows();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
    }

    @Override
    public void onUpdateToolBar() {
        if (getView() != null && toolBar != null) {
            toolBar.updateData();
        }
    }

    /**
     * Runs on the main thread. Each call cancels the pending runnable, so a burst of events
     * produces one refresh, 100 ms after the last event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFooterUpdate(UpdateFooterEvent event) {

        // Ensure we aren't constantly refreshing footer display text on every d-pad button hold.
        footerUpdateHandler.removeCallbacksAndMessages(null);
        footerUpdateHandler.postDelayed(() -> {
            if (!isAdded() /* Event bus messages may still be fired by a fragment that has been replaced. */
            ) return;
            final CODESContentObject object = event.getObject();

            final boolean isFavorite = event.isFavorites();

            String title = object.getName();
            // For 4K-capable content, the title is wrapped in the uhd_prefix string.
            if (object.isSupport4K()) {
                title = getString(R.string.uhd_prefix, title);
            }

            // Favorite-mode events show the add/remove favorites hint instead of a content
            // description. The toolbar's long-press indicator is shown only outside favorite mode.
            String description = isFavorite
                    ? getString(R.string.tvos_addremovefavorites)
                    : getFooterDescription(object);

            if (footerView != null) {
                footerView.updateTexts(title, description, isFavorite);
            }
            if (toolBar != null) {
                toolBar.updateLongPressIndicator(!isFavorite);
            }
            if (bannerView != null) {
                bannerView.updateObject(event.getObject());
            }
        }, 100);
    }

    /**
     * Obtain the footer description for the supplied object, where textual information is non-static.
     *
     * @param displayedObject Object for which information will be displayed in the footer view.
     * @return String to display at the bottom of the holding activity.
     */
    private String getFooterDescription(CODESContentObject displayedObject) {
        // For a news item, its first attached package, if any, is used in its place; other types,
        // and news without packages, use the object itself.
        final Optional<CODESContentObject> packageObject = Optional.of(displayedObject)
                    .filter(ObjectType.NEWS::isTypeFor)
                    .map(CODESContentObject::getPackages)
                    .map(StreamSupport::stream)
                    .orElseGet(RefStreams::empty)
                    .findFirst();
        final CODESContentObject object = packageObject.orElse(displayedObject);
        final Optional<Uri> maybeLink = Optional.ofNullable(object)
                .filter(ObjectType.NEWS::isTypeFor)
                .map((it) -> ((News) it).getLink())
                .map(Uri::parse)
                .filter((uri) -> "video".equals(((uri).getScheme())));
        // Linear video compares its primary ID with the playing item, a video link compares its
        // authority, and anything else shows the brief or description text.
        if (ConfigurationManager.isLinearVideo(Optional.ofNullable(object))) {
            return getFooterDescription(object, object.getPrimaryId());
        } else if (maybeLink.isPresent()) {
            return maybeLink.map(Uri::getAuthority).map((authority) -> getFooterDescription(object, authority)).orElse(object.getBriefOrDescription());
        } else {
            return object.getBriefOrDescription();
        }
    }

    /**
     * Picks the footer label in this order: an inline action with both link and text, then the
     * playing label when the playing item's primary ID equals currentId, then the default label.
     * When nothing is playing, isPlaying is false.
     */
    private String getFooterDescription(final CODESContentObject object, final String currentId) {
        final String actionText = object.getInlineText()
                .map(InlineText::getAction)
                .filter((action) -> action.getLink() != null && action.getText() != null)
                .map(InlineAction::getText)
                .map((text) -> getString(R.string.tv_footer_label_action, text))
                .orElse(null);
        final boolean isPlaying = PlayingContentLiveData.instance().getItem().map(CODESContentObject::getPrimaryId)
                .map((id) -> id.equals(currentId))
                .orElse(false);
        if (actionText != null) {
            return actionText;
        } else if (isPlaying) {
            return getString(R.string.tv_footer_label_playing);
        } else {
            return getString(R.string.tv_footer_label);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRowsLayout(RowsDataUpdatedEvent event) {
        Timber.d("Updated focus in Section Fragment : %s", rowsLayout.hasFocus());

        Optional.ofNullable(rowsLayout)
                .ifPresent(TVSectionLinearLayout::updateSelectedItemPosition);
    }

    /**
     * Streams at most Common.getMaxRows(false, true) rows; a null section or a null item list
     * yields no rows. The counter is an AtomicInteger because a plain local int cannot be changed
     * inside the lambda.
     */
    private void updateRows() {

        Timber.d("updateRows");
        final AtomicInteger index = new AtomicInteger();
        Optional.ofNullable(section)
                .map(Section::getItems)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .limit(Common.getMaxRows(false, true))
                .forEach((row) -> updateRow(index, row));
    }

    private void updateRow(final AtomicInteger index, final Row row) {
        // Rows already added under the same parameters tag are skipped, and only newly added rows
        // take the next index.
        if (getChildFragmentManager().findFragmentByTag(row.getParameters().toString()) == null) {
            row.setSection(section.getSection());

            getChildFragmentManager().beginTransaction().
                    add(R.id.rows, initFragmentFor(index.getAndIncrement(), row), row.getParameters().toString()).
                    commit();
        }
    }

    @Override
    public void openHeaderChild() {
    }

    /**
     * An empty or null style gives a blank Fragment placeholder, and every other style becomes a
     * CODESRowFragment list row.
     */
    private Fragment initFragmentFor(int i, Row row) {
        String style = row.getStyle();

        if (TextUtils.isEmpty(style)) {
            return new Fragment();
        }
        return CODESRowFragment.newInstance(row, section.isEnableTitle(), i);
    }

    @Override
    public String toString() {
        return (section != null ? section.getTitle() : "?") + " @" + hashCode();
    }

}
