/*
 * Hosts the video player and drives it through a bound VideoService. onResume registers this
 * fragment for key events and starts binding. When the connection arrives, the service gets the
 * debug and player views, opens the video and sets bound. onPause releases the service and clears
 * the key listener. Play, pause and key handling reach the PlayerView only while bound. A
 * loop-cues help overlay appears when the content has loop cues and has been seen fewer times than
 * the theme allows. Dismissing it by tap or by arrow, enter or centre key stores a new count and
 * starts playback.
 */
package com.prinorix.playback.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.playback.FullScreenPlaybackActivity;
import com.prinorix.playback.LoopHelpOverlay;
import com.prinorix.playback.helpers.PlaybackServiceImpl;
import com.prinorix.playback.service.VideoService;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.video.PlayerView;

import timber.log.Timber;

public class VideoFragment extends Fragment implements View.OnClickListener, FullScreenPlaybackActivity.OnDispatchKeyListener {

	public static final String TAG = "VideoFragment";

	//VIEWS
	private PlayerView playerView;
	private TextView debugTextView;
	private LoopHelpOverlay loopHelpOverlay;

	private VideoService videoService;
	/**
	 * True only from onServiceConnected until onPause or a disconnect. It guards every call that
	 * needs a live service.
	 */
	private boolean bound = false;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Timber.d("onServiceConnected");
			// The cast expects the binder returned for the bindPlaying request made in
			// bindVideoService.
			PlaybackServiceImpl.PlayerBinder binder = (PlaybackServiceImpl.PlayerBinder) service;
			videoService = binder.getService();
			// The views already exist here because onViewCreated runs before onResume, and
			// onResume is what starts the binding.
			videoService.setUpDebugTextView(debugTextView);
			videoService.setUpPlayerView(playerView);
			videoService.openVideo();
			videoService.bind();
			bound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};

	@NonNull
	public static VideoFragment newInstance() {
		VideoFragment fragment = new VideoFragment();
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Timber.d("onCreateView");
		return inflater.inflate(R.layout.fragment_video, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Timber.d("onViewCreated");
		debugTextView = view.findViewById(R.id.debug_text_view);
		debugTextView.setVisibility(View.GONE);
		debugTextView.setOnClickListener(this);
		playerView = view.findViewById(R.id.player_view);

		loopHelpOverlay = view.findViewById(R.id.loopHelpOverlay);
		// Counting the cue stream means a single loop cue is enough to show the overlay.
		boolean hasLoopCues = ContentManager.getInstance().getLoopCuesStream().count() > 0;
		long count = SharedPreffUtils.getCuesHelpOverlayCountViewed();
		// With no theme the limit is 0, so a stored count of 0 or more never shows the overlay.
		// With a limit of 3 and a count of 2 it shows, and one tap stores 3, which hides it from
		// then on.
		int maxShowCount = ConfigurationManager.getTheme().map(Theme::getCuesHelpOverlayShowCount).orElse(0);
		boolean shownCountNotExceed = count < maxShowCount;
		if (hasLoopCues && shownCountNotExceed) {
			loopHelpOverlay.setVisibility(View.VISIBLE);
			loopHelpOverlay.setOnClickListener(view_ -> {
				// Stores the count captured when the view was created plus one; the preference is
				// not read again.
				SharedPreffUtils.setCuesHelpOverlayCountViewed(count + 1L);
				view_.setVisibility(View.GONE);
				// Resumes playback after dismissal. onPlayPressed does nothing if the service has
				// not connected yet.
				onPlayPressed();
			});
		} else {
			loopHelpOverlay.setVisibility(View.GONE);
		}
	}

	public void onPlayPressed() {
		Timber.d("onPlayPressed");
		if (bound) {
			playerView.play();
		}
	}

	public void onPausePressed() {
		Timber.d("onPausePressed");
		if (bound) {
			playerView.pause();
		}
	}

	@Override
	public void onClick(@NonNull View viewArgument) {
		// The debug view is hidden at creation, so these clicks only arrive once something makes
		// it visible.
		if (viewArgument.getId() == R.id.debug_text_view)
			copyVideoLink();
	}

	private void copyVideoLink() {
		Video video = videoService.getCurrentVideo();
		// Copies only when a URL exists and the fragment is still attached to a context.
		if (video != null && !TextUtils.isEmpty(video.getPlaybackUrl()) && getContext() != null) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setPrimaryClip(ClipData.newPlainText("Video Path", video.getPlaybackUrl()));
				DialogUtils.showLongToast(getContext(), "Video path copied to clipboard");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.d("onResume");
		if (getActivity() instanceof FullScreenPlaybackActivity) {
			((FullScreenPlaybackActivity)getActivity()).setOnDispatchKeyListener(this);
		}
		bindVideoService();
	}

	@Override
	public void onPause() {
		Timber.d("onPause");
		// Stops debug updates and tells the service to unbind before the connection is released.
		// It also clears the key listener so the activity stops forwarding keys to a paused
		// fragment.
		if (getActivity() != null) {
			if (bound) {
				videoService.stopDebugTextView();
				videoService.unbind();
			}
			getActivity().unbindService(connection);
			if (getActivity() instanceof FullScreenPlaybackActivity) {
				((FullScreenPlaybackActivity) getActivity()).setOnDispatchKeyListener(null);
			}
		}
		// Reset in every case, so play, pause and key calls do nothing until the next connection.
		bound = false;
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		Timber.d("onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Timber.d("onStop");
	}

	public boolean attemptToChangeAspect(boolean increase) {
		// Returns false before the view exists; otherwise the player decides whether the aspect
		// changed.
		return playerView != null ? playerView.attemptToChangeAspect(increase) : false;
	}

	public void bindVideoService() {
		Timber.d("bindVideoService");
		// Binding is asynchronous, so bound stays false until onServiceConnected runs.
		PlaybackServiceImpl.bindPlaying(getContext(), connection);
	}

	public void cancel() {
		Timber.d("cancel");
		Context context = getContext();
		// Resets the free-to-play flag only when the shared live data asks for it and a context
		// exists. States are saved only through a live connection.
		if (VideoServiceLiveData.instance().isShouldResetFreeToPlay() && context != null)
			VideoServiceLiveData.instance().resetFreeToPlay(context);
		if (videoService != null && bound) {
			videoService.saveStates();
		}
	}

	@Override
	public boolean onHandleKeys(@NonNull KeyEvent keyEvent) {
		Timber.d("onHandleKeys %s", keyEvent.toString());
		if (videoService != null && bound) {
			// The overlay sees the key first. The same event still goes on to the player
			// afterwards.
			if (loopHelpOverlay.getVisibility() == View.VISIBLE)
				handleKeyEventOnOverlay(keyEvent);

			Video video = videoService.getCurrentVideo();
			// Movement applies only to 360 videos; a null current video counts as not 360.
			boolean applyMovement = video != null && video.is360Video();
			return playerView.dispatchMediaKeyEvent(keyEvent, applyMovement);
		}
		// False tells the activity the key was not consumed here.
		return false;
	}

	private void handleKeyEventOnOverlay(@NonNull KeyEvent keyEvent) {
		// Only ACTION_DOWN acts, so a press and release dismiss the overlay once. Arrow, enter and
		// centre keys click it; every other key is ignored.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			boolean performClick = false;
			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					performClick = true;
					break;
				default:
					break;
			}

			if (performClick && loopHelpOverlay.getVisibility() == View.VISIBLE)
				loopHelpOverlay.performClick();
		}
	}

}
