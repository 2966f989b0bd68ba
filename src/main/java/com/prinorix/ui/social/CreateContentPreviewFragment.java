/*
 * Shows how an unsent post will look and then submits it. The UploadPost arrives as a serialized
 * argument, is converted by convertToPost into a Post, and is rendered as the single item of a
 * vertical recycler list. Tapping the submit label calls createPost, which sends the upload to the
 * API. The result handler logs analytics, awards points, changes navigation, increments the user's
 * post count, announces the new post, resets the parent editor and pops the back stack twice. The
 * navigation drawer is locked while the screen is resumed.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.gallery.MediaItem;
import com.prinorix.entity.profile.Meta;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.upload.UploadPost;
import com.prinorix.event.ContentChangedEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.CODESBaseScreenFragment;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.ui.base.pager.CreateContentFragment;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class CreateContentPreviewFragment extends CODESBaseScreenFragment implements GeneralRecyclerItemsAdapter.OnEventListener {

	public static final String TAG = "CreateContentPreviewFragment";
	private static final String KEY_POST = "key_post";
	/**
	 * The theme's app colour, or 0 (fully transparent) when there is no theme; it becomes the
	 * submit label's text colour.
	 */
	protected int appColor;

	protected RecyclerView recyclerView;
	protected AbstractRecyclerItemsAdapter adapter;
	protected LinearLayoutManager layoutManager;
	private UploadPost uploadPost;
	/**
	 * Set when a create request is sent and cleared in the response's finally block, so repeated
	 * taps send only one request at a time.
	 */
	private boolean postInProgress = false;

	public static CreateContentPreviewFragment newInstance(final UploadPost uploadPost) {
		CreateContentPreviewFragment fragment = new CreateContentPreviewFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_POST, uploadPost);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appColor = theme.map(Theme::getAppColor).orElse(0);
		final Bundle bundle = getArguments();
		if (bundle != null) {
			this.uploadPost = (UploadPost) bundle.getSerializable(KEY_POST);
			// A missing post pops the screen. With no arguments at all, uploadPost stays null and
			// createPost then does nothing.
			if (this.uploadPost == null) {
				Timber.e("Error at creating fragment: Post is Empty");
				popBackStackSafely();
			}
		}
		AnalyticsManager.logEvent(R.string.event_create_content_previewed);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Locking in onResume and unlocking in onPause keeps the drawer closed only while the
		// preview is visible.
		getRootActivity().ifPresent(CODESIRootActivity::lockDrawer);
	}

	@Override
	public void onPause() {
		super.onPause();
		getRootActivity().ifPresent(CODESIRootActivity::unlockDrawer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_preview_post, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		title = getString(R.string.preview_post_title);
		updateToolBar(view);
		theme.ifPresent((theme) -> {
			if (getContext() != null) {
				final String splashResId = theme.getAppBackground(getContext());
				if (splashResId != null) {
					Utils.setBackground(getContext(), view, splashResId);
				}
			}
		});

		initBackButton(view);
		initSubmitButton(view);
		initRecyclerView(view);

		// Must follow initRecyclerView, which creates the adapter. The list holds only this one
		// converted post.
		adapter.addItem(convertToPost(uploadPost));

	}

	private void initBackButton(View view) {
		View backButton = view.findViewById(R.id.ivLeft);
		backButton.setVisibility(View.VISIBLE);
		CODESViewUtils.setOnClickListener(backButton, (v) -> {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		});
	}

	private Post convertToPost(final UploadPost uploadPost) {
		// Without a category, both the post's category and the meta category carry a null id and a
		// null name.
		final String primaryId = uploadPost.getCategory() != null ? uploadPost.getCategory().getPrimaryId() : null;
		Post post = new Post();
		post.setBody(uploadPost.getBody());
		post.setCategory(primaryId);
		// The date is the current time in whole epoch seconds, as a string; for example, 1500 ms
		// becomes "1".
		post.setDate(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
		post.setId("-1");
		Meta meta = new Meta();
		CODESCategory category = new CODESCategory();
		category.setId(primaryId);
		category.setName(uploadPost.getCategory() != null ? uploadPost.getCategory().getName() : null);
		meta.setCategories(Collections.singletonList(category));
		post.setMeta(meta);
		post.setPermissions("");
		// User info is whatever value the shared user info live data holds at this moment.
		post.setUserInfo(UserInfoLiveData.instance().getValue());

		// Post types are matched case-insensitively against the PostType names, so "link" and
		// "LINK" both match. A link post's only package is its link.
		if (CreateContentFragment.PostType.LINK.name().equalsIgnoreCase(uploadPost.getPostType())) {
			post.setPackages(Collections.singletonList(uploadPost.getLink()));
		}
		if (CreateContentFragment.PostType.IMAGE.name().equalsIgnoreCase(uploadPost.getPostType()) ||
				CreateContentFragment.PostType.VIDEO.name().equalsIgnoreCase(uploadPost.getPostType())) {
			if (uploadPost.getAttachments() != null) {
				final List<CODESContentObject> packages = new ArrayList<>();
				for (MediaItem mediaItem : uploadPost.getAttachments()) {
					// Videos keep the file URI plus a separate thumbnail URI. Images use the file
					// URI for both the thumbnail and the original.
					if (mediaItem.isVideo()) {
						Video preview = new Video();
						preview.setVideoUrl(mediaItem.getFileUri());
						preview.setThumbnailUrl(mediaItem.getThumbnailUri());
						packages.add(preview);
					} else {
						Image preview = new Image();
						preview.setThumbnailUrl(mediaItem.getFileUri());
						preview.setOriginalImageUrl(mediaItem.getFileUri());
						final int orientation = mediaItem.getOrientation();
						// The format is width x height, swapped for a rotation of 90 or 270
						// degrees. For example, a 4000 by 3000 image with orientation 90 gives
						// "3000x4000".
						if (orientation == 90 || orientation == 270) {
							preview.setThumbnailFormat(String.format("%1$sx%2$s", mediaItem.getHeight(), mediaItem.getWidth()));
						} else {
							preview.setThumbnailFormat(String.format("%1$sx%2$s", mediaItem.getWidth(), mediaItem.getHeight()));
						}
						packages.add(preview);
					}
				}
				// An empty list is never set; packages are left untouched when no attachment was
				// converted.
				if (!packages.isEmpty()) {
					post.setPackages(packages);
				}
			}
		}
		// The repost branch runs last, so it replaces any packages set above: it uses the reposted
		// item's first package when there is one, otherwise the reposted item itself. getPackages
		// must not be null here. The body becomes text built from the new body, the original
		// author's username and the original body.
		final Post repostItem = uploadPost.getRepostItem();
		if (repostItem != null) {
			if (!repostItem.getPackages().isEmpty()) {
				post.setPackages(Collections.singletonList(repostItem.getPackages().get(0)));
			} else {
				post.setPackages(Collections.singletonList(repostItem));
			}
			post.setBody(StringUtils.createRePostBody(post.getBody(), repostItem.getUserInfo().getUsername(), repostItem.getBody()));
		}

		return post;
	}

	private void initSubmitButton(final View view) {
		TextView textView = view.findViewById(R.id.submitView);
		Utils.applyFont(textView, fontManager.getPrimaryFont());
		CODESViewUtils.setMarginsStartEnd(textView, edgeMarginPx);
		textView.setTextColor(appColor);
		textView.setText(StringUtils.capitalize(getString(R.string.post)));
		textView.setOnClickListener(v -> {
			createPost();
		});
	}

	public void createPost() {
		// Ignored while a request is in flight or when no upload was passed.
		if (this.uploadPost != null && !postInProgress) {
			postInProgress = true;
			showProgress();
			App.graph().apiClient().createPost(uploadPost, this::onPostSubmitCompleted);
		}
	}

	private void onPostSubmitCompleted(final ContentResponseContainer<Post> container) {
		try {
			List<Post> objects = container.getData().getObjects();
			Timber.d("Post created success");
			// Reposts and new posts log different events and earn different point types. Only a
			// new post logs its post type.
			if (uploadPost.getRepostItem() != null) {
				AnalyticsManager.logEvent(R.string.event_re_post_completed);
				AnalyticsManager.addPoints(getActivity(), ConfigurationManager.Gamification.REPOST);
			} else {
				AnalyticsManager.logEvent(R.string.event_post_completed, "type", uploadPost.getPostType());
				AnalyticsManager.addPoints(getActivity(), ConfigurationManager.Gamification.POST);
			}
			RoutingManager.routeToNav("my%20feed");
			UserInfoLiveData.instance().incrementNumPosts();
			if (!objects.isEmpty()) {
				final Post post = objects.get(0);
				EventBus.getDefault().post(new ContentChangedEvent(true, post));
			}
			// The editor state is reset only when this preview is hosted inside a
			// CreateContentFragment.
			if (getParentFragment() instanceof CreateContentFragment) {
				((CreateContentFragment) getParentFragment()).resetPost();
			}
			// Close both the preview and the editor beneath it
			popBackStackSafely();
			popBackStackSafely();

		} catch (DataRequestException e) {
			e.printStackTrace();
			DialogUtils.showShortToast(getContext(), R.string.post_failed);
		} finally {
			// The progress indicator, keyboard and in-progress flag are cleared after both success
			// and failure, so a failed post can be retried.
			hideProgress();
			hideKeyboard();
			postInProgress = false;
		}
	}

	private void initRecyclerView(View view) {
		recyclerView = view.findViewById(R.id.itemsRecyclerView);
		layoutManager = initLayoutManager();
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// setHasFixedSize tells the list that its size does not depend on the adapter contents,
		// and up to 40 off-screen item views are cached.
		recyclerView.addItemDecoration(new DefaultSpaceItemDecoration(1));
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemViewCacheSize(40);
		recyclerView.setDrawingCacheEnabled(true);
		// The adapter reports item events back to this fragment as its OnEventListener, with
		// wide-screen mode off and isInAssets set to false.
		adapter = GeneralRecyclerItemsAdapter.newInstance(this,
				new AdapterParameters.Builder()
						.wideScreenMode(false)
						.isInAssets(false)
						.build());
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Protected so a subclass can supply another layout manager. The default is a vertical,
	 * non-reversed list.
	 */
	protected LinearLayoutManager initLayoutManager() {
		return new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
	}

	@Override
	public void showLoginAlert(int messageResId, int analyticsEventResId) {

	}

	@Override
	public void onClickObject(View view, CODESContentObject item) {

	}
}
