/*
 * Hosts a ViewPager with one page per Row of a Section, topped by a horizontal header strip that
 * lists each row's title and icon. The Section and an optional starting page travel in the
 * arguments, and onCreate reads them together with the theme values. onViewCreated binds the
 * pager, header, divider and arrow views, then calls updateContent, which rebuilds the pager
 * adapter and header items and may turn on the scroll arrows. A header tap moves the pager, and a
 * page change scrolls and highlights the header and stores the position in
 * defaultSelectedPageIndex so that a later rebuild reopens that page. onDestroyView detaches the
 * pager and scroll listeners.
 */
package com.prinorix.ui.base.pager;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.adapter.PageHeaderAdapter;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.utils.CenteredLayoutManager;
import com.prinorix.utils.Utils;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class CODESPagerFragment extends BaseFragment implements PageHeaderAdapter.OnClickHeaderItemListener,
        ViewPager.OnPageChangeListener
{
    /**
     * Argument keys: newInstance writes the Section and the starting page index under these keys,
     * and onCreate reads them back.
     */
    private final static String PARAM_SECTION = "param_pager_section";
    private final static String PARAM_DEFAULT_PAGER_INDEX = "param_default_pager_index";
    
    private ViewPager columnViewPager;
    private PageHeaderAdapter headerAdapter;
    
    private ImageView leftHeaderArrowView;
    private ImageView rightHeaderArrowView;
    private View headerDivider;
    private RecyclerView headerView;
    
    protected int edgeMarginPx;
    protected boolean pagerHeaderArrowEnabled;
    protected int pagerHeaderColor;
    protected int pagerHeaderDividerColor;
    protected int pagerHeaderDividerHeight;
    protected int textColor;
    
    private Section section;
    /**
     * Page index applied whenever the columns are rebuilt. It starts from the arguments and then
     * follows onPageSelected, so calling updateContent again keeps the page the user last viewed.
     */
    private int defaultSelectedPageIndex = 0;
    
    /**
     * No index is stored here, so getInt in onCreate returns 0 and the first page opens.
     */
    public static CODESPagerFragment newInstance( final Section section )
    {
        final CODESPagerFragment fragment = new CODESPagerFragment();
        final Bundle args = new Bundle();
        args.putSerializable( PARAM_SECTION, section );
        fragment.setArguments( args );
        
        return fragment;
    }
    
    public static CODESPagerFragment newInstance( final Section section, final int defaultSelectedPageIndex )
    {
        final CODESPagerFragment fragment = new CODESPagerFragment();
        final Bundle args = new Bundle();
        
        args.putSerializable( PARAM_SECTION, section );
        args.putInt( PARAM_DEFAULT_PAGER_INDEX, defaultSelectedPageIndex );
        
        fragment.setArguments( args );
        
        return fragment;
    }
    
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Each value falls back to a default when the theme is empty. A colour of 0 is fully
        // transparent, and a divider height of 0 hides the divider in onViewCreated.
        pagerHeaderArrowEnabled = theme.map( Theme::isPagerHeaderArrowEnabled ).orElse( false );
        edgeMarginPx = theme.map( Theme::getEdgeMarginPx ).orElse( 0 );
        textColor = theme.map( Theme::getTextColor ).orElse( 0 );
        pagerHeaderColor = theme.map( Theme::getPagerHeaderColor ).orElse( 0 );
        pagerHeaderDividerColor = theme.map( Theme::getPagerHeaderDividerColor ).orElse( 0 );
        pagerHeaderDividerHeight = theme.map( Theme::getPagerHeaderDividerHeight ).orElse( 0 );
        
        final Bundle args = getArguments();
        if ( args != null )
        {
            section = (Section) args.getSerializable( PARAM_SECTION );
            // getInt returns 0 when the key is absent, which is the case for the one-argument
            // newInstance.
            defaultSelectedPageIndex = args.getInt( PARAM_DEFAULT_PAGER_INDEX );
        }
    }
    
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.fragment_pager, null );
    }
    
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        
        // The pager may be missing from the layout, so every later use of it is null-checked.
        columnViewPager = view.findViewById( R.id.columnsPager );
        
        if ( columnViewPager != null )
            columnViewPager.addOnPageChangeListener( this );
        
        // Header
        headerView = view.findViewById( R.id.pageHeader );
        headerView.setHasFixedSize( true );
        // Header items are laid out horizontally and not reversed.
        headerView.setLayoutManager( new CenteredLayoutManager( getContext(),
                                                                LinearLayoutManager.HORIZONTAL, false ) );
        headerAdapter = new PageHeaderAdapter( this );
        headerView.setAdapter( headerAdapter );
        
        theme.ifPresent( theme -> {
            
            final String background = theme.getAppBackground( view.getContext() );
            
            if ( background != null )
                Utils.setBackground( view.getContext(), view, background );
        } );
        
        headerView.setBackgroundColor( pagerHeaderColor );
        headerDivider = view.findViewById( R.id.headerDivider );
        
        // The divider is shown only for a positive height, which is written straight into its
        // layout params. A height of 2 gives a 2-pixel line in the divider colour.
        if ( pagerHeaderDividerHeight > 0 )
        {
            headerDivider.setVisibility( View.VISIBLE );
            headerDivider.getLayoutParams().height = pagerHeaderDividerHeight;
            headerDivider.setBackgroundColor( pagerHeaderDividerColor );
        }
        else
            headerDivider.setVisibility( View.GONE );
        
        // Arrows
        leftHeaderArrowView = view.findViewById( R.id.leftArrow );
        rightHeaderArrowView = view.findViewById( R.id.rightArrow );
        
        // This must run after the header, divider and arrow views are bound, because updateColumns
        // and updateArrows both use them.
        updateContent( section );
    }
    
    /**
     * Shows both arrows only when the header has more than four items and the theme enables
     * arrows. With four items or fewer the method returns and the arrows stay as the layout
     * defines them. The height is half of two edge margins plus the secondary font size passed
     * through Utils.convertDpToPixels, with integer division. For example, a margin of 16 and a
     * converted size of 42 give (32 + 42) / 2 = 37.
     */
    private void updateArrows()
    {
        if ( section == null || section.getItems().size() <= 4 || !pagerHeaderArrowEnabled )
            return;
        
        final int arrowHeight = ( edgeMarginPx * 2 + Utils.convertDpToPixels( App.graph().fontManager().getSecondaryFont().getSize() ) ) / 2;
        
        leftHeaderArrowView.getLayoutParams().height = arrowHeight;
        rightHeaderArrowView.getLayoutParams().height = arrowHeight;
        
        // MULTIPLY tints the arrow drawables with the theme text colour.
        leftHeaderArrowView.setColorFilter( textColor, PorterDuff.Mode.MULTIPLY );
        rightHeaderArrowView.setColorFilter( textColor, PorterDuff.Mode.MULTIPLY );
        
        leftHeaderArrowView.setVisibility( View.VISIBLE );
        rightHeaderArrowView.setVisibility( View.VISIBLE );
        
        // From here on the scroll listener decides each arrow's visibility whenever the header
        // scrolls.
        headerView.addOnScrollListener( onScrollHeaderListener );
    }
    
    @Override
    public void onDestroyView()
    {
        // Removes the listeners before the view is torn down, so the old pager and header stop
        // calling back into this fragment.
        if ( columnViewPager != null )
            columnViewPager.removeOnPageChangeListener( this );
        
        if ( headerView != null )
            headerView.removeOnScrollListener( onScrollHeaderListener );
        
        super.onDestroyView();
    }
    
    /**
     * Rebuilds the pager and header from the current section, and does nothing if the section or
     * its items are null. Each call installs a fresh ColumnPagerAdapter over the items list.
     */
    public void updateColumns()
    {
        Timber.d( "updateColumns" );
        
        if ( section == null || section.getItems() == null )
            return;
        
        if ( columnViewPager != null )
        {
            columnViewPager.setAdapter( new ColumnPagerAdapter( getChildFragmentManager(),
                                                                section.getItems() ) );
            columnViewPager.getAdapter().notifyDataSetChanged();
            // An offscreen limit equal to the item count keeps every page instantiated, so
            // getInstanceFragment can find any current page.
            columnViewPager.setOffscreenPageLimit( section.getItems().size() );
            columnViewPager.setCurrentItem( defaultSelectedPageIndex );
            
            // Header items are built in the same order as the pages, so a header position and a
            // page position always mean the same row.
            final List<Pair<String, String>> headerItems =
                    StreamSupport.stream( section.getItems() ).map( (
                            Row row ) -> new Pair<>( row.getTitle(), row.getIcon() ) ).collect( Collectors.toList() );
            
            // With one row or none there is nothing to switch between, so the header is hidden.
            headerView.setVisibility( headerItems.size() > 1 ? View.VISIBLE : View.GONE );
            headerAdapter.updateItems( headerItems );
        }
    }
    
    @Override
    public void onClickHeaderItem( final int position )
    {
        // onPageSelected then fires for the new page and updates the header highlight.
        if ( columnViewPager != null )
            columnViewPager.setCurrentItem( position );
    }
    
    @Override
    public void onPageSelected( final int position )
    {
        if ( headerView != null && headerAdapter != null )
        {
            // Passes a fresh, empty RecyclerView.State because the call happens outside a layout
            // pass.
            headerView.getLayoutManager().smoothScrollToPosition( headerView, new RecyclerView.State(),
                                                                  position );
            headerAdapter.setSelectedItem( position );
            defaultSelectedPageIndex = position;
        }
    }
    
    @Override
    public void onPageScrolled( final int position, final float positionOffset, final int positionOffsetPixels )
    {
        // nothing to do
    }
    
    @Override
    public void onPageScrollStateChanged( final int state )
    {
        // nothing to do
    }
    
    private RecyclerView.OnScrollListener onScrollHeaderListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled( final RecyclerView recyclerView, final int dx, final int dy )
        {
            super.onScrolled( recyclerView, dx, dy );
            
            // The left arrow shows once the header has scrolled away from its start. The right
            // arrow shows while offset plus visible extent is less than the total range. For
            // example, offset 0, extent 1080 and range 1500 hide the left arrow and show the right
            // one.
            if ( headerView.computeHorizontalScrollOffset() > 0 )
                leftHeaderArrowView.setVisibility( View.VISIBLE );
            else
                leftHeaderArrowView.setVisibility( View.GONE );
            
            if ( headerView.computeHorizontalScrollOffset() +
                         headerView.computeHorizontalScrollExtent() < headerView.computeHorizontalScrollRange() )
                rightHeaderArrowView.setVisibility( View.VISIBLE );
            else
                rightHeaderArrowView.setVisibility( View.GONE );
        }
    };
    
    /**
     * Public entry point for swapping in a new section. Columns are rebuilt before the arrows are
     * set, and both rely on the views bound in onViewCreated.
     */
    public void updateContent( final Section section )
    {
        this.section = section;
        updateColumns();
        updateArrows();
    }
    
    /**
     * Finds the fragment for the current page through the adapter's registry and asks it to scroll
     * to the top or refresh. It does nothing when there is no pager, when the adapter is not a
     * ColumnPagerAdapter, or when that page has no live fragment.
     */
    public void scrollCurrentPageToTopOrRefresh()
    {
        if ( columnViewPager == null || !( columnViewPager.getAdapter() instanceof ColumnPagerAdapter ) )
            return;
        
        final CODESPageFragment instanceFragment = ( (ColumnPagerAdapter) columnViewPager.getAdapter() ).getInstanceFragment(
                columnViewPager.getCurrentItem() );
        
        if ( instanceFragment != null )
            instanceFragment.scrollToTopOrRefresh();
    }
    
    
}
