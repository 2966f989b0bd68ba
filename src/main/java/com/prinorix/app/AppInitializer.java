/*
 * Runs the second stage of startup once per process, filling the dependency graph held by App with
 * storage, listeners, networking and an image manager, and starting third-party SDKs. It relies on
 * App.onCreate having created the graph and loaded configuration, since the networking and
 * analytics steps read it. The static guard is set only after every step returns, and
 * App.markInitialization then reports completion through App.isInitialized.
 */
package com.prinorix.app;

import android.os.Environment;

import com.prinorix.R;
import com.prinorix.app.di.GraphImpl;
import com.prinorix.bookengine.BookManager;
import com.prinorix.device.DeviceInfo;
import com.prinorix.event.listener.AuthenticationEventListener;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.ApiClientImpl;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.connection.ConnectivityMonitorImpl;
import com.prinorix.network.request.DefaultRequestProvider;
import com.prinorix.network.request.modifier.RequestModifierFactory;
import com.prinorix.storage.DatabaseHelper;
import com.prinorix.storage.DownloadsManagerImpl;
import com.prinorix.storage.LocalContentManagerImpl;
import com.prinorix.storage.ObjectStorage;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DIALService;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.Optional;
import java8.util.stream.RefStreams;

import timber.log.Timber;

public class AppInitializer {

    private final App application;
    private final GraphImpl diGraph;
    /**
     * Static, so the guard covers every AppInitializer instance in the process.
     */
    private final static AtomicBoolean APP_INITIALIZED = new AtomicBoolean();

    public AppInitializer(App application) {
        this.application = application;
        this.diGraph = application.getInternalGraph();
    }

    public void initializeApplication() {
        if (APP_INITIALIZED.get()) {
            Timber.i("prevented attempt to initialize the app more than one time");
            return;
        }

        // Storage, listeners and networking go into the graph before the later SDK steps;
        // initNetworking creates the request executor before the API client that wraps it.
        initConnectSdk();
        initStorage();
        initGlobalListeners();
        initNetworking();



        BookManager.init(application, "com.dmr.asiancrush.tv");

        AnalyticsManager.setPulseEnabled(true);

        // Analytics starts only when the constants exist and hold a key; otherwise the step is
        // skipped.
        ConfigurationManager.getConstants()
                .map(Constants::getFlurryApiKeyAndroid)
                .ifPresent(apiKey -> AnalyticsManager.init(application, apiKey));

        FacebookSdk.sdkInitialize(application);

        diGraph.imageManager().init(application);

        initVideoFileUtils();

        APP_INITIALIZED.set(true);
        App.getInstance().markInitialization();
    }

    private void initVideoFileUtils() {

        // Reset first, so the field stays null when no directory is usable. App-specific external
        // storage is used when it is mounted, and the internal files directory otherwise.
        VideoFileUtils.sAppDir = null;
        String state = Environment.getExternalStorageState();
        File externalStorageDirectory = application.getExternalFilesDir(null);

        if(Environment.MEDIA_MOUNTED.equals(state) && externalStorageDirectory != null){
            VideoFileUtils.sAppDir = externalStorageDirectory.getAbsolutePath();
        }else if(application.getFilesDir() != null){
            VideoFileUtils.sAppDir = application.getFilesDir().getAbsolutePath();
        }
    }

    private void initConnectSdk() {
        DIALService.registerApp(application.getString(R.string.connect_sdk_app_name));
        DiscoveryManager.init(application);
    }

    private void initStorage() {
        // One DatabaseHelper backs both the downloads manager and the object storage used for
        // local content.
        DatabaseHelper databaseHelper = new DatabaseHelper(application);
        application.getInternalGraph().setDownloadsManager(new DownloadsManagerImpl(application, databaseHelper));

        ObjectStorage objectStorage = new ObjectStorage(databaseHelper);
        diGraph.setLocalContentManager(new LocalContentManagerImpl(objectStorage));
    }

    private void initNetworking() {
        ConnectivityMonitorImpl connectivityMonitor = new ConnectivityMonitorImpl(application);
        connectivityMonitor.start();
        diGraph.setConnectivityMonitor(connectivityMonitor);

        AppConfiguration appConfiguration = App.graph().configurationManager().getConfig();
        Network network = appConfiguration.getNetwork();
        // A missing refresh interval becomes 0 before it reaches the executor.
        int refreshInterval = Optional.ofNullable(App.graph().configurationManager().getConfig().getConfiguration().getRefreshInterval()).orElse(0);
        diGraph.setRequestExecutor(new RequestExecutor(application, network, refreshInterval));

        // The new executor's network cache is cleared on every startup.
        diGraph.requestExecutor().clearNetworkCache();

        ApiClientImpl apiClient = new ApiClientImpl(diGraph.requestExecutor(), new DefaultRequestProvider(appConfiguration.getConfiguration().getRequests()),new DeviceInfo(application));
        // Each modifier from the factory is registered before the client is placed in the graph.
        RefStreams.of(RequestModifierFactory.createKnownRequestModifiers()).forEach(apiClient::registerRequestModifier);
        diGraph.setApiClient(apiClient);
    }

    private void initGlobalListeners() {
        diGraph.addGlobalListener(new AuthenticationEventListener());
        diGraph.addGlobalListener(MessageManager.getInstance());
    }

}
