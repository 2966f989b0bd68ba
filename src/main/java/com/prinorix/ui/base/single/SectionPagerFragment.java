/*
 * Hosts a ViewPager with one SectionPageFragment page per Section from its arguments, under a
 * horizontal header strip of titles and icons that stays in step with the pager. A tap on a header
 * item moves the pager. A page change scrolls the header to the matching item, marks it selected
 * and stores the index, so a later reload reopens the same page. updateContent is the entry point
 * for loading or refreshing. It stores the list, rebuilds the pager adapter and header, then sets
 * up scroll arrows when there are more than four sections. The pager and header listeners are
 * removed in onDestroyView.
 */
package com.prinorix.ui.base.single;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.adapter.PageHeaderAdapter;
import com.prinorix.ui.base.CODESBaseSectionFragment;
import com.prinorix.ui.utils.CenteredLayoutManager;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class SectionPagerFragment extends CODESBaseSectionFragment implements PageHeaderAdapter.OnClickHeaderItemListener, ViewPager.OnPageChangeListener {

    /**
     * Argument keys for the section list and the page to open first.
     */
    private static final String PARAM_SECTION = "param_pager_section";
    private static final String PARAM_DEFAULT_PAGER_INDEX = "param_default_pager_index";

    // fields
    private ViewPager columnViewPager;
    private RecyclerView headerView;
    private PageHeaderAdapter headerAdapter;
    protected int pagerHeaderColor;
    protected int pagerHeaderShadowColor;
    protected boolean pagerForceUppercaseTitles;
    protected boolean pagerHeaderArrowEnabled;
    private View headerShadowView;
    private ImageView leftHeaderArrowView;
    private ImageView rightHeaderArrowView;
    private List<Section> sections;
    /**
     * Page selected after each adapter rebuild; onPageSelected keeps it current.
     */
    private int defaultSelectedPageIndex = 0;

    /**
     * Shows the left arrow whenever the header is scrolled away from its start. Shows the right
     * arrow while content remains past the visible part. With range 1000, extent 400 and offset
     * 600, 600 + 400 is not below 1000, so the right arrow is hidden.
     */
    private RecyclerView.OnScrollListener onScrollHeaderListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // update scroll header arrows
            if (headerView.computeHorizontalScrollOffset() > 0) {
                leftHeaderArrowView.setVisibility(View.VISIBLE);
            } else {
                leftHeaderArrowView.setVisibility(View.GONE);
            }
            if ((headerView.computeHorizontalScrollOffset() + headerView.computeHorizontalScrollExtent()) < headerView.computeHorizontalScrollRange()) {
                rightHeaderArrowView.setVisibility(View.VISIBLE);
            } else {
                rightHeaderArrowView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * @param sections The sections to show
     * @return The fragment prepared
     */
    public static SectionPagerFragment newInstance(ArrayList<Section> sections) {
        SectionPagerFragment fragment = new SectionPagerFragment();
        Bundle args = new Bundle();
        // The list is stored as a Serializable, which is why the parameter is an ArrayList rather
        // than a List.
        args.putSerializable(PARAM_SECTION, sections);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param sections The sections to show
     * @param defaultSelectedPageIndex The default selected page index
     * @return The fragment prepared
     */
    public static SectionPagerFragment newInstance(ArrayList<Section> sections, int defaultSelectedPageIndex) {
        SectionPagerFragment fragment = new SectionPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_SECTION, sections);
        // The index is stored with putInt; getInt yields 0 when it is absent, so the one-argument
        // factory opens the first page.
        args.putInt(PARAM_DEFAULT_PAGER_INDEX, defaultSelectedPageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            this.sections = (List<Section>) args.getSerializable(PARAM_SECTION);
            this.defaultSelectedPageIndex = args.getInt(PARAM_DEFAULT_PAGER_INDEX);
            if (this.sections != null && !this.sections.isEmpty()) {
                // The first section goes into the inherited section field before super.onCreate,
                // so it is already set when the base class's onCreate runs.
                this.section = this.sections.get(0);
            }
        }

        super.onCreate(savedInstanceState);

        pagerHeaderColor = theme.map(Theme::getPagerHeaderColor).orElse(0);
        pagerHeaderArrowEnabled = theme.map(Theme::isPagerHeaderArrowEnabled).orElse(false);
        pagerForceUppercaseTitles = theme.map(Theme::isPagerForceUppercaseTitles).orElse(false);
        // With no theme each value is 0 or false. When a shadow color is configured but the text
        // color counts as dark, white is used instead.
        pagerHeaderShadowColor = theme.map(Theme::getPagerHeaderShadowColor).map(it -> Utils.isDark(textColor) ? Color.WHITE : it).orElse(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_sections, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A background is applied only when the theme returns a non-empty value.
        theme.ifPresent(it -> {
            String bg = it.getAppBackground(getContext());
            if (!TextUtils.isEmpty(bg)) {
                Utils.setBackground(getContext(), view, bg);
            }
        });

        columnViewPager = view.findViewById(R.id.columnsPager);
        columnViewPager.addOnPageChangeListener(this);

        headerView = view.findViewById(R.id.pageHeader);
        headerView.setHasFixedSize(true);
        // Header items are laid out horizontally by CenteredLayoutManager.
        headerView.setLayoutManager(new CenteredLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // adapter initiation
        headerAdapter = new PageHeaderAdapter(this);
        // setting adapters
        headerView.setAdapter(headerAdapter);
        headerView.setBackgroundColor(pagerHeaderColor);

        // set shadow view
        headerShadowView = view.findViewById(R.id.headerShadowView);
        headerShadowView.setBackground(DrawableUtils.makePagerHeadedShadow(pagerHeaderShadowColor));

        leftHeaderArrowView = view.findViewById(R.id.leftArrow);
        rightHeaderArrowView = view.findViewById(R.id.rightArrow);

        // The first load runs only after every view above is found, because updateColumns and
        // updateArrows use them.
        updateContent(sections);
    }

    private void updateArrows() {
        // Arrows are configured only for more than four sections with arrows enabled in the theme;
        // otherwise their layout state is left untouched.
        if (sections != null && sections.size() > 4 && pagerHeaderArrowEnabled) {
            // Setting header arrows

            int dimensionPx = (Utils.convertDpToPixels(App.graph().fontManager().getSecondaryFont().getSize()) + (edgeMarginPx * 2)) / 2;// top and bottom

            leftHeaderArrowView.getLayoutParams().height = dimensionPx;
            rightHeaderArrowView.getLayoutParams().height = dimensionPx;

            leftHeaderArrowView.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            rightHeaderArrowView.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);

            leftHeaderArrowView.setVisibility(View.VISIBLE);
            rightHeaderArrowView.setVisibility(View.VISIBLE);

            // From here on the scroll listener hides or shows each arrow as the header moves.
            headerView.addOnScrollListener(onScrollHeaderListener);
        }
    }

    @Override
    public void onDestroyView() {
        // The null checks cover the case where no view was ever set up.
        if (columnViewPager != null) {
            columnViewPager.removeOnPageChangeListener(this);
        }
        if (headerView != null) {
            headerView.removeOnScrollListener(onScrollHeaderListener);
        }
        super.onDestroyView();
    }

    /**
     * Method used to load the pages and the header titles and icons of the sections
     *
     * @param sectionsList List of sections to show
     */
    public void updateColumns(List<Section> sectionsList) {
        Timber.d("updateColumns");

        if (sectionsList != null) {
            // A new adapter is built on the child fragment manager for every update, so each page
            // is a nested SectionPageFragment.
            columnViewPager.setAdapter(new ColumnSectionsPagerAdapter(getChildFragmentManager(), sectionsList));
            // notifyDataSetChanged forces the view pager to refresh and render the adapter content
            columnViewPager.getAdapter().notifyDataSetChanged();
            // The offscreen limit equals the page count, so all pages stay created; with 5
            // sections all 5 stay alive while switching.
            columnViewPager.setOffscreenPageLimit(sectionsList.size());
            // Reopens the last selected page, or the default index on the first load.
            columnViewPager.setCurrentItem(defaultSelectedPageIndex);

            // update header
            List<Pair<String, String>> pages = StreamSupport.stream(sectionsList).map(it -> {
                // Each header item pairs the title, uppercased when the theme asks for it, with
                // the section icon.
                return new Pair<>(pagerForceUppercaseTitles ? it.getSection().toUpperCase() : it.getSection(), it.getIcon());
            }).collect(Collectors.toList());
            // The header is hidden when there are zero or one pages, since there is nothing to
            // switch between.
            headerView.setVisibility(pages.size() <= 1 ? View.GONE : View.VISIBLE);
            headerAdapter.updateItems(pages);
        }
    }

    @Override
    public void onClickHeaderItem(int position) {
        columnViewPager.setCurrentItem(position);
    }

    @Override
    public void onPageSelected(int position) {

        // Guards against a page callback arriving before onViewCreated has set up the header.
        if (this.headerView == null || this.headerAdapter == null) {
            return;
        }

        // Scrolls the header so the selected title comes into view, then marks it selected.
        headerView.getLayoutManager().smoothScrollToPosition(headerView, new RecyclerView.State(), position);
        headerAdapter.setSelectedItem(position);

        // save current index
        this.defaultSelectedPageIndex = position;
    }

    /**
     * Method used to load/refresh the section's content
     */
    public void updateContent(List<Section> sectionList) {
        // The list is stored first because updateArrows reads its size after the pager and header
        // are rebuilt.
        this.sections = sectionList;
        updateColumns(sectionList);
        updateArrows();
    }

    /**
     * Required by OnPageChangeListener; only page selection is handled here.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {}
}
