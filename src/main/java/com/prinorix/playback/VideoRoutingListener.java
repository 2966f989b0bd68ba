/*
 * Handles the upgrade-to-premium route while a video is playing. It acts only through the activity
 * field inherited from BaseRoutingListener, which PlaybackActivity attaches in onResume and
 * detaches in onPause.
 */
package com.prinorix.playback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.cues.Product;
import com.prinorix.livedata.RadioServiceLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.routing.BaseRoutingListener;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.UriBuilder;
import com.prinorix.ui.tools.CheckoutWebView;

import java8.util.Optional;

class VideoRoutingListener extends BaseRoutingListener {
    @NonNull
    @Override
    protected Optional<PlaybackActivity> getActivity() {
        // instanceof is false for null too, so a null or non-playback activity gives an empty
        // Optional, and the actions below are skipped.
        if (activity instanceof PlaybackActivity) {
            return Optional.of((PlaybackActivity) activity);
        }
        return Optional.empty();
    }

    @Override
    public void onRouteToUpgradeToPremium() {
        // Does nothing unless video or radio subscriptions are enabled. Logged-out users are sent
        // to login/registration with an "upgrade" nav route added first, and playback is
        // cancelled.
        if (VideoServiceLiveData.instance().subscriptionEnabled() || RadioServiceLiveData.instance().subscriptionEnabled()) {
            if (!UserInfoLiveData.isLoggedIn()) {
                RoutingManager.addNavRoute("upgrade");
                RoutingManager.routeToNav("loginregister");

                getActivity().ifPresent(PlaybackActivity::cancel);
            } else {
                // With no selected product the URL is null and nothing opens. Otherwise a checkout
                // web view is added inside the playback fragment and the product selection is
                // cleared.
                final String url = generateUpgradeUrl(VideoServiceLiveData.instance().getSelectedProduct());

                if (url != null) {
                    String title = getActivity().map(activity -> activity.getString(R.string.upgrade_to_premium)).orElse("");

                    getActivity().ifPresent(activity -> activity.addFragment(CheckoutWebView.newInstance(url, title), "upgrade"));
                    VideoServiceLiveData.instance().selectProduct(null);
                }
            }
        }
    }

    private String generateUpgradeUrl(@Nullable Product product) {
        if (product == null) {
            return null;
        }

        return new UriBuilder(App.graph().apiClient().getNetworkRequestProvider(), App.graph().requestExecutor()).buildUpgradeToPremiumUrl(product);
    }

}
