/*
 * Shows the "categories" section from the app configuration in a column layout, refreshing the
 * toolbar title and then building the content once the view exists.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;

public class CategoriesFragment extends BasePagerSectionFragment {

	public static CategoriesFragment newInstance() {
		return new CategoriesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the configuration has no such section, section and title keep whatever the base class
		// set. Otherwise every row receives its parent section's section value before content is
		// built.
		ConfigurationManager.getSection("categories").ifPresent(section -> {
			this.section = section;
			if (this.section.getItems() != null) {
				for (Row item : this.section.getItems()) {
					item.setSection(section.getSection());
				}
			}
			this.title = section.getTitle();
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_column_section, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The toolbar is refreshed first so it shows the title taken in onCreate, and then the
		// content is built from the section.
		onUpdateToolBar();
		setUpContent();
	}
}
