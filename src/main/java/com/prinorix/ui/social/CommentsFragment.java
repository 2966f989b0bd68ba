/*
 * Shows the comments for one post, with a bar at the bottom for writing a new comment. The post
 * arrives as a serialized argument. onCreate loads the "comments" section from the configuration
 * and writes the post id into each row's parameters. onViewCreated builds the content, styles the
 * comment bar from the theme text colour, and wires the send button, the keyboard send action and
 * pull to refresh. Submitting sends the text to the API; on success the field is cleared, points
 * are awarded, and events announce the new comment and the changed count.
 */
package com.prinorix.ui.social;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Post;
import com.prinorix.event.ContentChangedEvent;
import com.prinorix.event.UpdatedCommentsCountEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.ui.base.pager.CODESPageFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class CommentsFragment extends BasePagerSectionFragment {

	private static final String KEY_POST = "post";
	private View commentBar;
	private EditText commentEditText;
	private View submitView;
	private View commentDivider;
	private Post post;
	private SwipyRefreshLayout swipyRefreshLayout;
	/**
	 * Time in epoch milliseconds of the last refresh that was let through. The initial 0 lets the
	 * first pull through.
	 */
	private long lastPullToRefreshTime = 0;

	public static CommentsFragment newInstance(final Post post) {
		CommentsFragment fragment = new CommentsFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_POST, post);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getArguments();
		if (bundle != null) {
			post = (Post) bundle.getSerializable(KEY_POST);
		}
		// Without a post the screen pops itself, but the rest of onCreate still runs and checks
		// post for null before using it.
		if (post == null) {
			Timber.w("Can't open comments screen because post is empty");
			popBackStackSafely();
		}

		ConfigurationManager.getSection("comments").ifPresent(section -> {
			this.section = section;
			this.title = section.getTitle();

			// Every row that has a parameter map gets the post's primary id under the key "id".
			// Rows without parameters are left unchanged.
			if (post != null && post.getPrimaryId() != null && this.section.getItems() != null) {
				for (Row row : this.section.getItems()) {
					if (row.getParameters() != null) {
						row.getParameters().put("id", post.getPrimaryId());
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_comments, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		updateToolBar(view);

		setUpContent();

		// When the text colour is dark, the progress spinner is tinted with the app colour using
		// multiply mode.
		if (progressBar != null && Utils.isDark(textColor)) {
			progressBar.getIndeterminateDrawable().setColorFilter(appColor, PorterDuff.Mode.MULTIPLY);
		}

		commentBar = view.findViewById(R.id.commentBar);
		commentEditText = view.findViewById(R.id.commentEditText);
		submitView = view.findViewById(R.id.commentSubmitView);
		commentDivider = view.findViewById(R.id.commentBarDivider);

		swipyRefreshLayout = view.findViewById(R.id.swipyRefreshLayout);
		swipyRefreshLayout.setOnRefreshListener(((direction) -> {
			// Pulls closer together than PULL_TO_REFRESH_INTERVAL are ignored, and the spinner is
			// stopped either way so it never stays shown. For example, with a 5000 ms interval, a
			// pull 3 s after the last accepted one only hides the spinner.
			if (lastPullToRefreshTime < System.currentTimeMillis() - CODESPageFragment.PULL_TO_REFRESH_INTERVAL) {
				lastPullToRefreshTime = System.currentTimeMillis();
				setUpContent(true);
			}
			swipyRefreshLayout.setRefreshing(false);
		}));

		// The field height is the bar dimension minus 2 px plus the edge margin, and half of it
		// becomes the corner radius, which gives fully round ends. For a 48 px dimension and a 16
		// px margin: 48 - 2 + 16 = 62 px high, with radius 31.
		float height = getResources().getDimension(R.dimen.comment_bar_height) - 2.0f + edgeMarginPx;
		int strokeColor = Utils.adjustAlpha(textColor, 0.25f);

		// The bar background contrasts with the text: white behind dark text, black behind light
		// text.
		commentBar.setBackgroundColor(Utils.isDark(textColor) ? Color.WHITE : Color.BLACK);

		// The fill is the text colour at 10% alpha. The 1 dp stroke and the divider use it at 25%,
		// and the hint uses it at 50%.
		commentEditText.setBackground(DrawableUtils.getRoundDrawable(Utils.adjustAlpha(textColor, 0.1f),
				(int) (height / 2), Utils.convertDpToPixels(1), strokeColor));
		Utils.applyFont(commentEditText, fontManager.getSecondaryFont(), textColor);
		commentEditText.setHintTextColor(Utils.adjustAlpha(textColor, 0.5f));
		commentDivider.setBackgroundColor(strokeColor);
		commentEditText.getLayoutParams().height = (int) height;

		CODESViewUtils.setMarginEnd(submitView, edgeMarginPx);
		CODESViewUtils.setMargins(commentEditText, edgeMarginPx);

		submitView.setOnClickListener((view1) -> {
			submit();
		});
		// Returning true for IME_ACTION_SEND consumes the action; any other action falls through
		// to default handling.
		commentEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				submit();
				return true;
			}
			return false;
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the keyboard from staying open after the screen is no longer in front.
		hideKeyboard();
	}

	private void submit() {
		final String text = commentEditText.getText().toString();
		// Empty text sends nothing. Text made only of spaces is not empty and is sent.
		if (!TextUtils.isEmpty(text)) {
			showProgress();
			hideKeyboard();
			App.graph().apiClient().addComment(text, post, this::onNewCommentResult);
		}
	}

	private void onNewCommentResult(ContentResponseContainer<Comment> commentContainer) {
		try {
			// getData can throw DataRequestException, which shows a failure toast. The finally
			// block hides the progress indicator in every case.
			List<Comment> objects = commentContainer.getData().getObjects();
			Timber.d("Comment added");
			commentEditText.setText("");
			AnalyticsManager.logEvent(R.string.event_comment_posted);
			AnalyticsManager.addPoints(getActivity(), ConfigurationManager.Gamification.COMMENT);

			// Only the first returned comment is announced. An empty result still clears the field
			// and awards points but posts no events.
			if (!objects.isEmpty()) {
				final Comment comment = objects.get(0);
				EventBus.getDefault().post(new ContentChangedEvent(true, comment));
				EventBus.getDefault().post(new UpdatedCommentsCountEvent(post.getPrimaryId(), true));
			}

		} catch (DataRequestException e) {
			e.printStackTrace();
			DialogUtils.showShortToast(getContext(), R.string.comment_failed);
		} finally {
			hideProgress();
		}
	}
}
