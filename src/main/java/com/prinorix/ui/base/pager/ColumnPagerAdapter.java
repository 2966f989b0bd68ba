/*
 * A FragmentStatePagerAdapter that creates one CODESPageFragment for each Row in the list.
 * Alongside paging, it keeps a SparseArray from position to the live fragment. instantiateItem
 * records an entry and destroyItem removes it, so the host pager can reach the fragment on screen
 * through getInstanceFragment.
 */
package com.prinorix.ui.base.pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prinorix.manager.configuration.Row;

import java.util.List;

public class ColumnPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Holds only pages that are currently instantiated. A position without an entry makes
     * getInstanceFragment return null.
     */
    private SparseArray<CODESPageFragment> registeredFragments = new SparseArray<>();
    
    private final List<Row> list;
    
    ColumnPagerAdapter( FragmentManager fm, List<Row> list )
    {
        super( fm );
        this.list = list;
    }
    
    private CODESPageFragment createFragment( Row row )
    {
        return CODESPageFragment.newInstance( row );
    }
    
    @Override
    public Fragment getItem( int position )
    {
        return createFragment( list.get( position ) );
    }
    
    @Override
    public Object instantiateItem( ViewGroup container, int position )
    {
        // super may return a fragment restored from saved state instead of a new one from getItem,
        // so the object it returns is the one recorded.
        final CODESPageFragment fragment = (CODESPageFragment) super.instantiateItem( container, position );
        registeredFragments.put( position, fragment );
        
        return fragment;
    }
    
    @Override
    public void destroyItem( ViewGroup container, int position, Object object )
    {
        // The entry is removed before the fragment is destroyed, so getInstanceFragment never
        // hands back a destroyed page.
        registeredFragments.remove( position );
        super.destroyItem( container, position, object );
    }
    
    CODESPageFragment getInstanceFragment( int position )
    {
        return registeredFragments.get( position );
    }
    
    @Override
    public int getCount()
    {
        return list.size();
    }
    
    
}
