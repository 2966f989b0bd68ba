/*
 * Pager section fragment that inflates fragment_pager_section and, once its view exists, calls
 * setUpContent from BasePagerSectionFragment. newInstance packs the Section and a group index into
 * the arguments.
 */
package com.prinorix.ui.base.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.manager.configuration.Section;
import com.prinorix.ui.base.ToolBarListener;

public class CODESPagerSectionFragment extends BasePagerSectionFragment implements ToolBarListener
{
    public static CODESPagerSectionFragment newInstance( final Section section, final int groupIndex )
    {
        final CODESPagerSectionFragment fragment = new CODESPagerSectionFragment();
        final Bundle args = new Bundle();
        
        // These keys are string literals rather than constants, so any code that reads them must
        // use exactly "section" and "group_index".
        args.putSerializable( "section", section );
        args.putInt( "group_index", groupIndex );
        
        fragment.setArguments( args );
        
        return fragment;
    }
    
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.fragment_pager_section, null );
    }
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        // setUpContent runs only after super.onViewCreated, when the inflated view is already in
        // place.
        setUpContent();
    }
}
