/*
 * Hosts the premium upgrade page and reacts when navigation reaches a completion or close URL on
 * the configured checkout domain. On a "thank-you" URL it logs a Facebook Subscribe event, marks
 * the user premium, refreshes the app and the root activity's menu and toolbar, then reloads
 * configuration before exiting. A "close-view" URL on that domain exits directly. exit blanks the
 * web view and routes to nav section 0; onDetach also blanks it.
 */
package com.prinorix.ui.tools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.cues.Product;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.utils.DialogUtils;
import com.facebook.appevents.AppEventsLogger;

import timber.log.Timber;

/**
 * A {@link WebViewFragment} subclass.
 *
 * Used to interact with the Premium Upgrade flow.
 */
public class UpgradeToPremiumWebView extends WebViewFragment {

	private static final String PARAM_URL = "param_url";
	private static final String PARAM_TITLE = "param_title";

	public static UpgradeToPremiumWebView newInstance(String url, String title) {
		final Bundle args = new Bundle();
		args.putString(PARAM_URL, url);
		args.putString(PARAM_TITLE, title);
		args.putBoolean("is_use_white_font", true);
		UpgradeToPremiumWebView webViewFragment = new UpgradeToPremiumWebView();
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
				// True only when constants holds a checkout domain contained in url; otherwise
				// nothing below runs.
				boolean shouldOverrideUrlLoading = constants
						.map(Constants::getCheckoutDomain)
						.map(url::contains)
						.orElse(false);
				if (shouldOverrideUrlLoading) {
					view.loadUrl(url);

					if (url.contains("thank-you")) {
						logSubscribeEvent();
						DialogUtils.showAlert(getActivity(), R.string.successfully_upgraded);
						UserInfoLiveData.setPremiumUser(true);

						App.getInstance().refreshApp();

						if (getActivity() instanceof CODESIRootActivity) {
							((CODESIRootActivity) getActivity()).refreshMenu();
							((CODESIRootActivity) getActivity()).updateSectionToolbar();
						}
						// Runs after setPremiumUser(true) and the refreshes, and before exit
						// routes away.
						updateConfiguration();

						exit();


					} else if (url.contains("close-view")) {
						exit();
					}
				}
				return false;
			}
		});
	}

	private void logSubscribeEvent() {
		// Any missing input (app id, service, product, SKU or price) ends the method silently
		// without logging.
		if (constants == null) {
			return;
		}
		String facebookAppId = constants.map(Constants::getFacebookAppId).orElse(null);
		if (facebookAppId == null) {
			return;
		}

		if (VideoServiceLiveData.instance() == null) {
			return;
		}
		Product product = VideoServiceLiveData.instance().getPrimaryVideoProduct();
		if (product == null) {
			return;
		}
		if (product.getSku() == null) {
			return;
		}
		if (product.getPrice() == null) {
			return;
		}

		// Only a dollar sign is stripped: "$4.99" becomes 4.99. A price containing "free" in any
		// case stays 0.0, and text that does not parse also yields 0.0.
		String priceString = product.getPrice().replace("$", "");

		Double price = 0.0d;
		if (!priceString.toLowerCase().contains("free")) {
			try {
				price = Double.parseDouble(priceString);
			} catch (NullPointerException | NumberFormatException e) {
				price = 0.0d;
			}
		}

		final AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
		if (logger == null) {
			return;
		}

		// Written as a negation so NaN (from a "NaN" price string) is rejected along with negative
		// prices; 0.0 is still logged.
		if (!(price >= 0.0d)) {
			return;
		}

		// The product SKU is sent as the order id, and the currency is always USD.
		final Bundle bundle = new Bundle();
		bundle.putString("fb_order_id", product.getSku());
		bundle.putString("fb_currency", "USD");
		logger.logEvent("Subscribe", price, bundle);
	}

	private void updateConfiguration() {
		// A session that is logged in but has an empty token is logged out and recorded as a
		// forced logout; initial configuration is reloaded in every case.
		if (UserInfoLiveData.isLoggedIn() && TextUtils.isEmpty(App.getInstance().getToken())) {
			App.getInstance().logout();
			AnalyticsManager.logEvent(R.string.event_forced_logout);
		}
		App.graph().configurationManager().loadInitialConfiguration();
	}

	private void exit() {
		// Blanks the page and hides progress before routing to nav section 0.
		cancelWebView();
		RoutingManager.routeToNavSection(0);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		cancelWebView();
	}

	private void cancelWebView() {
		if (webView != null) {
			webView.loadUrl("about:blank");
		}
		hideProgress();
	}
}
