/*
 * Applies login, registration and startup-configuration results to app state by subscribing to
 * event bus events. Login and registration share one path: it stores the token, publishes the user
 * info, refreshes the App copy, saves the password and sets the analytics user id. Login also logs
 * an event with user state and marks a session start. The configuration handler always marks a
 * session start. It then either adopts the user carried by the configuration or logs out and
 * clears the stored user info.
 */
package com.prinorix.event.listener;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.event.UserRegisteredEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.content.InitialConfigurationContent;
import com.prinorix.utils.SharedPreffUtils;

import java8.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthenticationEventListener {

    /**
     * POSTING runs this on the thread that posted the event, synchronously with the post call.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserAuthenticated(UserAuthenticatedEvent event) {
        handleUserAuthentication(event.getUserInfo(), event.getUsername(), event.getPassword());
        AnalyticsManager.logEventWithUserState(R.string.event_login_successful);
        // on login also mark session start
        MessageManager.getInstance().markSessionStart();
    }

    /**
     * The token is stored first, then the user info is published and the App copy refreshed; login
     * and registration both rely on this one sequence.
     */
    private void handleUserAuthentication(UserInfo userInfo, String username, String password) {
        App.getInstance().setToken(userInfo.getAuthToken(), userInfo.getExpires());
        UserInfoLiveData.updateUserInfo(userInfo);
        App.getInstance().updateUserInfo();
        SharedPreffUtils.setUserPassword(password);
        AnalyticsManager.setUserId(username);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserRegistered(UserRegisteredEvent event){
        handleUserAuthentication(event.getUserInfo(), event.getUsername(), event.getPassword());
        AnalyticsManager.logEvent(R.string.event_registration_successful);
    }

    /**
     * With no thread mode given, the library default, POSTING, applies.
     */
    @Subscribe
    public void onInitialConfigurationLoaded(InitialConfigurationLoadedEvent event){
        // mark session start
        MessageManager.getInstance().markSessionStart();
        InitialConfigurationContent configuration = event.getConfiguration();
        // The session start is marked even when the configuration is null; only the user handling
        // is skipped.
        if (configuration == null) {
            return;
        }
        Optional<UserInfo> userInfoOptional = configuration.getUserInfo();
        if (userInfoOptional.isPresent()) {
            UserInfo userInfo = userInfoOptional.get();
            // Only with device authentication does the configuration's token replace the stored
            // one, and the password becomes the fixed "device" value.
            if(ConfigurationManager.isDeviceAuthentication()) {
                App.getInstance().setToken(userInfo.getAuthToken(), userInfo.getExpires());
                SharedPreffUtils.setUserPassword("device");
            }
            UserInfoLiveData.updateUserInfo(userInfo);
            App.getInstance().updateUserInfo();
        } else {
            // Logout runs only if a user was logged in, but the stored user info is cleared either
            // way.
            if (UserInfoLiveData.isLoggedIn()) {
                App.getInstance().logout();
            }
            // clear the stored user info
            UserInfoLiveData.updateUserInfo(null);
        }
    }
}
