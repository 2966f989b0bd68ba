/*
 * Holds a single instance of each application service behind the Graph lookup. The image, Connect
 * SDK, font, configuration and content managers are built on first request and reused after that.
 * The request executor, API client, downloads manager, local content manager and connectivity
 * monitor are never built here: they come in through setters, and their accessors return null
 * until that happens. Separately, the class keeps a list of objects it has registered on the
 * default EventBus.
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
import com.prinorix.ui.manager.GlideManagerImpl;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GraphImpl implements Graph {

    /**
     * Keeps a strong reference to every listener passed to addGlobalListener, duplicates included;
     * nothing in this class removes entries.
     */
    private final List<Object> globalListeners = new ArrayList<>();

    private ImageManager imageManager;
    private ConnectSDKManager connectSDKManager;
    private FontManager fontManager;
    private ConfigurationManager configManager;
    private ContentManager contentManager;
    private ApiClient apiClient;
    private RequestExecutor requestExecutor;
    private ConnectivityMonitor connMonitor;
    private DownloadsManager downloadsManager;
    private LocalContentManager localContentManager;


    /**
     * Records the listener, then registers it on the default EventBus. The isRegistered check
     * stops a second call with the same object from registering it twice, which EventBus rejects,
     * although the list still gains another entry.
     */
    public void addGlobalListener(Object listener) {
        globalListeners.add(listener);
        if (!EventBus.getDefault().isRegistered(listener)) {
            EventBus.getDefault().register(listener);
        }
    }

    @Override
    public ImageManager imageManager() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both saw null from each building their own GlideManagerImpl.
        if (imageManager == null) {
            synchronized (ImageManager.class) {
                if (imageManager == null) {
                    imageManager = new GlideManagerImpl();
                }
            }
        }
        return imageManager;
    }

    @Override
    public ConnectSDKManager connectSDKManager() {
        // Built on the first call and returned on every later call. The font, configuration and
        // content accessors below follow the same pattern.
        if (connectSDKManager == null) {
            connectSDKManager = new ConnectSDKManager();
        }
        return connectSDKManager;
    }

    @Override
    public FontManager fontManager() {
        if (fontManager == null) {
            fontManager = new FontManager();
        }
        return fontManager;
    }

    @Override
    public ConfigurationManager configurationManager() {
        if (configManager == null) {
            configManager = new ConfigurationManager();
        }
        return configManager;
    }

    @Override
    public ContentManager contentManager() {
        if (contentManager == null) {
            contentManager = new ContentManager();
        }
        return contentManager;
    }

    /**
     * Returns null until setRequestExecutor has been called, and the same holds for each
     * setter-backed service below. Whoever wires the graph has to set these before any of them are
     * used.
     */
    public RequestExecutor requestExecutor() {
        return requestExecutor;
    }

    public void setRequestExecutor(RequestExecutor requestExecutor) {
        this.requestExecutor = requestExecutor;
    }

    public ApiClient apiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DownloadsManager downloadsManager() {
        return downloadsManager;
    }

    public void setDownloadsManager(DownloadsManager downloadsManager) {
        this.downloadsManager = downloadsManager;
    }

    public LocalContentManager localContentManager() {
        return localContentManager;
    }

    public ConnectivityMonitor connectivityMonitor() {
        return connMonitor;
    }

    public void setConnectivityMonitor(ConnectivityMonitor connMonitor) {
        this.connMonitor = connMonitor;
    }

    public void setLocalContentManager(LocalContentManager localContentManager) {
        this.localContentManager = localContentManager;
    }
}
