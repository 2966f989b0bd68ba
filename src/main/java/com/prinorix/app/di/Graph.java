/*
 * Declares the shared application services that callers look up through one object, with one
 * accessor per service, leaving it to an implementation to decide whether each one is created on
 * demand or supplied from outside before use.
 */
package com.prinorix.app.di;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.ApiClient;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.connection.ConnectivityMonitor;
import com.prinorix.storage.DownloadsManager;
import com.prinorix.storage.LocalContentManager;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.FontManager;

public interface Graph {
    ImageManager imageManager();
    ConnectSDKManager connectSDKManager();
    FontManager fontManager();
    ConfigurationManager configurationManager();
    ContentManager contentManager();
    RequestExecutor requestExecutor();
    ApiClient apiClient();
    DownloadsManager downloadsManager();
    LocalContentManager localContentManager();
    ConnectivityMonitor connectivityMonitor();
}
