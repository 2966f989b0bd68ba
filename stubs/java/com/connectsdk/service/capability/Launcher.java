// Stand-in for Connect SDK's app launcher capability.
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;

public interface Launcher {

    /**
     * Only NORMAL here; Connect SDK's levels run from VERY_LOW to VERY_HIGH.
     */
    enum CapabilityPriorityLevel { NORMAL }

    interface AppInfoListener extends ResponseListener<AppInfo> {
    }

    interface AppLaunchListener extends ResponseListener<LaunchSession> {
    }

    interface AppListListener extends ResponseListener<List<AppInfo>> {
    }

    // Answers whether the app is running.
    interface AppStateListener extends ResponseListener<Boolean> {
    }

    Launcher getLauncher();

    CapabilityPriorityLevel getLauncherCapabilityLevel();

    void launchApp(String appId, AppLaunchListener listener);

    void launchAppStore(String appId, AppLaunchListener listener);

    void launchBrowser(String url, AppLaunchListener listener);

    void launchNetflix(String contentId, AppLaunchListener listener);

    void launchYouTube(String contentId, AppLaunchListener listener);

    void launchYouTube(String contentId, float startTime, AppLaunchListener listener);

    void launchHulu(String contentId, AppLaunchListener listener);

    void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener);

    void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

    void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);

    void getAppList(AppListListener listener);

    void getRunningApp(AppInfoListener listener);

    ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener);

    void getAppState(LaunchSession launchSession, AppStateListener listener);

    ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener);
}
