/*
 * Shows one category's section, either from a section already known at creation or from one
 * fetched from the API by category id. The fragment is created with either a whole category object
 * or just its id, and onCreate resolves the id from whichever was given. onViewCreated applies the
 * theme background and then builds the content at once or sends the request. The request's
 * callback stores the section, updates the toolbar title and builds the content. When DEBUG_SOCIAL
 * is on, a fake category and the first configured section can be used, which skips the request.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.FakeContentHelper;
import com.prinorix.manager.configuration.Section;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.utils.Utils;

public class CategoryFragment extends BasePagerSectionFragment {

	private static final String KEY_CATEGORY = "key_category";
	private static final String KEY_CATEGORY_ID = "CategoryId";

	private CODESCategory category;
	private String categoryId;


	public static CategoryFragment newInstance(final String categoryId) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CATEGORY_ID, categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	public static CategoryFragment newInstance(final CODESCategory category) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_CATEGORY, category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getArguments();
		if (bundle != null) {
			// A full category object takes precedence over a bare id. If both are absent,
			// categoryId stays null and is still passed to the request.
			this.category = (CODESCategory) bundle.getSerializable(KEY_CATEGORY);
			if (category != null) {
				categoryId = category.getId();
			} else {
				categoryId = bundle.getString(KEY_CATEGORY_ID);
			}

			// Setting section here makes onViewCreated build content without a network call. If
			// there are no configured sections, section stays null and the request is still sent.
			if (this.category == null && Common.DEBUG_SOCIAL) {
				this.category = FakeContentHelper.createCategory(null);
				if (!ConfigurationManager.getSections().isEmpty()) {
					this.section = ConfigurationManager.getSections().get(0);
				}

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_column_section, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		theme.ifPresent(theme -> {
			if (getContext() != null) {
				final String splashResId = theme.getAppBackground(getContext());
				if (splashResId != null) {
					Utils.setBackground(getContext(), view, splashResId);
				}
			}
		});
		onUpdateToolBar();
		if (section == null) {
			sendRequest();
		} else {
			setUpContent();
		}
	}

	/**
	 * Skipped once the view is gone, so a late response neither changes the title nor touches the
	 * toolbar.
	 */
	private void updateTitle(String title) {
		if (getView() != null) {
			this.title = title;
			onUpdateToolBar();
		}
	}

	private void sendRequest() {
		showProgress();
		App.graph().apiClient().getSection(categoryId, "category", this::onDataReceived);
	}

	private void onDataReceived(ResponseContainer<SectionContent> dataResponse) {
		try {
			// getData can throw DataRequestException, which is only printed. The finally block
			// hides the progress indicator on every path: success, null data or error.
			final Section data = dataResponse.getData();
			if (data != null) {
				section = data;
				updateTitle(section.getTitle());
				// A null or empty items list keeps the title but builds no content.
				if (data.getItems() != null && !data.getItems().isEmpty()) {
					setUpContent();
				}
			}
		} catch (DataRequestException e) {
			e.printStackTrace();
		} finally {
			hideProgress();
		}
	}
}
