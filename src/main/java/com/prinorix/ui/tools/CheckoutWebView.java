/*
 * Hosts a checkout page in the base class's webView and watches its navigation for completion. The
 * installed client shows progress while a page loads and hides it when the page finishes. URLs
 * containing the configured checkout domain are loaded explicitly, and a "thank-you" URL marks the
 * user premium, refreshes the app and the root activity's menu and toolbar, then calls exit. exit
 * checks poll submission, blanks the web view and, when nested in a PlaybackFragment, completes
 * its product-offering cue and pops the back stack; onDetach blanks the view as well.
 */
package com.prinorix.ui.tools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.utils.DialogUtils;

import java8.util.Optional;

import timber.log.Timber;

/**
 * A {@link WebViewFragment} subclass.
 *
 * Used to interact with the Premium Upgrade flow.
 */
public class CheckoutWebView extends WebViewFragment {

	private static final String PARAM_URL = "param_url";
	private static final String PARAM_TITLE = "param_title";

	/**
	 * Stores url and title under PARAM_URL and PARAM_TITLE, sets is_use_white_font to true, and
	 * attaches the bundle as the fragment's arguments.
	 */
	public static CheckoutWebView newInstance(String url, String title) {
		final Bundle args = new Bundle();
		args.putString(PARAM_URL, url);
		args.putString(PARAM_TITLE, title);
		args.putBoolean("is_use_white_font", true);
		CheckoutWebView webViewFragment = new CheckoutWebView();
		webViewFragment.setArguments(args);
		return webViewFragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web_view, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set after super.onViewCreated(...) has run; a WebView holds one client, so any client
		// set on webView earlier is replaced here.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view,
					String url,
					Bitmap favicon) {
				showProgress();

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onLoadResource(WebView view,
					String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view,
					String url) {
				hideProgress();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {

				Timber.d("url: %s", url);
				// True only when constants holds a value whose checkout domain occurs as a
				// substring of url; an empty constants or no match gives false.
				boolean shouldOverrideUrlLoading = constants
						.map(Constants::getCheckoutDomain)
						.map(url::contains)
						.orElse(false);
				if (shouldOverrideUrlLoading) {
					view.loadUrl(url);

					// Completion is detected by substring, so any checkout-domain URL containing
					// "thank-you" triggers the upgrade handling.
					if (url.contains("thank-you")) {
						DialogUtils.showAlert(getActivity(), R.string.successfully_upgraded);
						UserInfoLiveData.setPremiumUser(true);

						App.getInstance().refreshApp();

						if (getActivity() instanceof CODESIRootActivity) {
							((CODESIRootActivity) getActivity()).refreshMenu();
							((CODESIRootActivity) getActivity()).updateSectionToolbar();
						}

						// Runs after the premium flag and UI refreshes so teardown happens last.
						exit();


					} else if (url.contains("close-view")) {
					}
				}
				// Returning false for every URL lets the WebView continue its own handling of the
				// navigation.
				return false;
			}
		});
	}

	/**
	 * Order: poll check, then blank the page and hide progress, then hand control back to a
	 * hosting playback fragment if there is one.
	 */
	private void exit() {
		ContentManager.getInstance().checkPollSubmission();
		cancelWebView();
		resumeInterruptedVideo();
	}

	private void resumeInterruptedVideo() {
		// Acts only when the parent fragment is a PlaybackFragment; in any other host nothing is
		// completed or popped.
		Optional.ofNullable(getParentFragment())
				.filter(parentFragment -> parentFragment instanceof PlaybackFragment)
				.map(parentFragment -> (PlaybackFragment)parentFragment)
				.ifPresent(parentFragment -> {
					parentFragment.completeProductOfferingCue();
					popBackStackSafely();
				});
	}

	@Override
	public void onDetach() {
		super.onDetach();
		cancelWebView();
	}

	private void cancelWebView() {
		// Null-checked because this also runs from onDetach; loading about:blank replaces the
		// current page, and progress is hidden in every case.
		if (webView != null) {
			webView.loadUrl("about:blank");
		}
		hideProgress();
	}
}
