/*
 * Pages over a list of content objects, creating one SlideFragment per position. The list is held
 * by reference, so later changes to it show in the page count.
 */
package com.prinorix.ui.utils.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.ui.view.featured.SlideFragment;

import java.util.List;

public class SlidePagerAdapter extends FragmentStatePagerAdapter {

	List<CODESContentObject> objects;

	public SlidePagerAdapter(FragmentManager fm, List<CODESContentObject> objects) {
		super(fm);
		this.objects = objects;
	}

	@Override
	public Fragment getItem(int position) {
		return SlideFragment.newInstance(objects.get(position));
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	/**
	 * Returns the stored item typed as CODESObject.
	 */
	public CODESObject getObject(int position) {
		return objects.get(position);
	}
}
