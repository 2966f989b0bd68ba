package com.prinorix.ui.base.single;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prinorix.manager.configuration.Section;

import java.util.List;

public class ColumnSectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps each page position to its live fragment so callers can reach a page without going
     * through the fragment manager; entries exist only between instantiateItem and destroyItem.
     */
    private SparseArray<SectionPageFragment> registeredFragments = new SparseArray<>();

    private final List<Section> list;

    /**
     * Constructor of the class
     *
     * @param fm Fragment manager instance
     */
    ColumnSectionsPagerAdapter(FragmentManager fm, List<Section> list) {
        super(fm);
        this.list = list;
    }

    private SectionPageFragment createFragment(Section section) {
        return SectionPageFragment.newInstance(section);
    }

    /**
     * Used to create and return the needed fragment for the position
     *
     * @param position Position of the fragment
     * @return The fragment for the position
     */
    @Override
    public Fragment getItem(int position) {
        // Throws if position is outside the list, so getCount must stay in step with the same
        // list.
        Section section = this.list.get(position);
        return createFragment(section);
    }

    /**
     * Call after a fragment is created
     *
     * @param container Parent view
     * @param position  Position of the fragment
     * @return Fragment created
     */
    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds only because getItem always builds a SectionPageFragment; returning any
        // other fragment type from getItem would fail here.
        @SuppressLint("UnnecessaryLocalVariable") SectionPageFragment fragment = (SectionPageFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Call before a fragment is destroyed
     *
     * @param container Parent view
     * @param position  Position of the fragment
     * @param object    Fragment to destroy
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removed before the superclass call so the map never holds a fragment that is being torn
        // down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Used to retrieve a fragment that was created
     *
     * @param position Position of the fragment
     * @return Fragment needed
     */
    SectionPageFragment getInstanceFragment(int position) {
        // Returns null for a position that is not currently instantiated, including pages beyond
        // the offscreen limit.
        return registeredFragments.get(position);
    }

    /**
     * @return The number of available sections (pages)
     */
    @Override
    public int getCount() {
        return this.list.size();
    }
}
