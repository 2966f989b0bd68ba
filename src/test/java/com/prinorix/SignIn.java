/*
 * Signs a user in without the form, in the form's order of steps. It sends the login request
 * through the app's API client and idles until the answer arrives. It then posts
 * UserAuthenticatedEvent and runs the caller's step while the session is stored. Finally it
 * restarts through the splash screen, posts ResetRowsEvent, and waits for the main activity with
 * the user logged in.
 */
package com.prinorix;

import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.event.ResetRowsEvent;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;

import org.greenrobot.eventbus.EventBus;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Signs the seed user in as the login form does: its login request, the event, the restart through the splash. */
public final class SignIn {

    private SignIn() {
    }

    public static boolean asDemo(AppHost host) {
        return as(host, "demo", "demo1234");
    }

    /** Signs in another of the stand-in's seed users. */
    public static boolean as(AppHost host, String username, String password) {
        // A no-op step, for callers that need nothing between login and restart.
        return as(host, username, password, () -> { });
    }

    /**
     * Signs in, running the given step once the session is stored and before the restart; true once
     * the main screen is back with the user signed in.
     */
    public static boolean as(AppHost host, String username, String password, Runnable withSession) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        AtomicReference<UserInfo> user = new AtomicReference<>();
        // The callback may not throw checked exceptions, so a DataRequestException is rethrown
        // unchecked.
        App.graph().apiClient().authenticate(params, response -> {
            try {
                user.set(response.getData());
            } catch (DataRequestException e) {
                throw new IllegalStateException(e);
            }
        });
        // A missing answer after 20 seconds throws instead of returning false; a null user in the
        // answer ends here too.
        if (!host.idleUntil(() -> user.get() != null, Duration.ofSeconds(20))) {
            throw new IllegalStateException("no login answer");
        }
        EventBus.getDefault().post(new UserAuthenticatedEvent(username, password, user.get()));
        withSession.run();
        // Starts the splash from the current activity, so an activity must be in front here.
        SplashActivity.startSplashActivity(host.current());
        EventBus.getDefault().post(new ResetRowsEvent());
        // Returns false if the main screen or the login state is not reached within 30 seconds.
        return host.idleUntil(() -> host.current() instanceof CODESMainActivity && UserInfoLiveData.isLoggedIn(),
                Duration.ofSeconds(30));
    }
}
