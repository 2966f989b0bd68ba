/*
 * Wraps a MultiScreen Service as a ConnectSDK DeviceService whose connection is a MultiScreen
 * Application channel. connect takes the Service stored as the ServiceDescription's device,
 * disconnects from a different previous Service if needed, and then launchApplication builds the
 * Application from the static application and channel ids, registers connect, disconnect, error
 * and "command" message handlers, and connects. The inherited connected flag is driven by those
 * channel callbacks. sendTVCommand publishes on the "command" event and remembers the listener
 * that receives parsed replies. Most Launcher methods have empty bodies or return null.
 */
package com.connectsdk.service;

import android.util.Log;

import com.connectsdk.Utility;
import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.samsung.multiscreen.Application;
import com.samsung.multiscreen.Channel;
import com.samsung.multiscreen.Client;
import com.samsung.multiscreen.Message;
import com.samsung.multiscreen.Result;
import com.samsung.multiscreen.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiScreenService extends DeviceService implements Launcher {

    /**
     * Also written as the serviceID of each description built by MultiScreenDiscoveryProvider.
     */
    public final static String ID = "MultiScreen";
    private boolean isExisting = false;
    private ServiceDescription serviceDescription;
    private Service service;
    private AppInfoListener appInfoListener;

    /**
     * Static, so shared by every instance; read only when launchApplication creates the
     * Application, so set both ids before connect, and later changes affect only later connects.
     */
    static String applicationID = "";
    static String channelID = "";
    /**
     * Replaced by each launchApplication call.
     */
    private Application mMultiscreenApp;

    public MultiScreenService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) throws InstantiationException {
        super(serviceDescription, serviceConfig);
        this.serviceDescription = serviceDescription;
    }

    /**
     * Final step of every connect path; a null newService leaves service null and launches
     * nothing.
     */
    private void updateServiceAndConnect(Service newService) {
        this.service = newService;
        if (service != null) {
            launchApplication();
        }
    }

    public static void setApplicationID(String application) { MultiScreenService.applicationID = application; }

    public static String getApplicationID() { return MultiScreenService.applicationID; }

    public static void setChannelID(String channel) { MultiScreenService.channelID = channel; }

    public static String getChannelID() { return MultiScreenService.channelID; }

    public void launchApplication() {
        if (service == null) return;

        mMultiscreenApp = service.createApplication(getApplicationID(), getChannelID());
        mMultiscreenApp.setConnectionTimeout(20000);
        mMultiscreenApp.setOnDisconnectListener(new Channel.OnDisconnectListener() {
            @Override
            public void onDisconnect(Client client) {
                if (client != null) {
                    // Only a transition from connected notifies the listener, so repeated
                    // disconnect or error callbacks report once; a null client is ignored
                    // entirely.
                    if (connected) {
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (getListener() != null) {
                                    getListener().onDisconnect(MultiScreenService.this, null);
                                }
                            }
                        });
                    }
                    connected = false;
                }
            }
        });
        mMultiscreenApp.setOnConnectListener(new Channel.OnConnectListener() {
            @Override
            public void onConnect(Client client) {
                connected = true;
                // reportConnected is inherited; the flag is set first so isConnected is already
                // true when it runs.
                reportConnected(true);
            }
        });
        mMultiscreenApp.setOnErrorListener(new Channel.OnErrorListener() {
            @Override
            public void onError(com.samsung.multiscreen.Error error) {
                Log.e("CONNECTSDK", "setOnErrorListener: " + error.toString());
                if (connected) {
                    Util.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if (getListener() != null) {
                                getListener().onDisconnect(MultiScreenService.this, null);
                            }
                        }
                    });
                }
                connected = false;
            }
        });
        mMultiscreenApp.addOnMessageListener("command", onCommandListener);

        // Success is handled by onConnect above; a connect failure is only logged, leaves
        // connected unchanged, and gives callers no failure callback.
        mMultiscreenApp.connect(null, 30000, new Result<Client>() {

            @Override
            public void onSuccess(Client client) {
            }

            @Override
            public void onError(com.samsung.multiscreen.Error error) {
                Log.e("CONNECTSDK", "connect onError: " + error.toString());

            }
        });
    }

    private Channel.OnMessageListener onCommandListener = new Channel.OnMessageListener() {
        @Override
        public void onMessage(Message message) {
            // Messages without data are dropped; data that isn't valid JSON is printed and
            // dropped.
            if (message != null && message.getData() != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(message.getData().toString());

                    // The reply is wrapped with the fixed strings "id" and "name" and the parsed
                    // JSON as raw data, then posted to the listener from the most recent
                    // sendTVCommand.
                    AppInfo appInfo = new AppInfo() {{
                        setId("id");
                        setName("name");
                        setRawData(jsonObject);
                    }};

                    Util.postSuccess(appInfoListener, appInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    public void sendTVCommand(Object command, AppInfoListener listener) {
        // When not connected nothing is published, but the listener is still stored and will
        // receive later command messages.
        if (mMultiscreenApp != null && mMultiscreenApp.isConnected()) {
            mMultiscreenApp.publish("command", command, "broadcast");
        }
        appInfoListener = listener;
    }

    public boolean isTVConnected() {
        // Unlike isConnected, this asks the library's Application directly instead of the
        // connected flag.
        return service != null && mMultiscreenApp != null && mMultiscreenApp.isConnected();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void connect() {
        final Service newService = (Service) serviceDescription.getDevice();

        // No current service launches fresh; the same service relaunches only if its channel
        // dropped; a different service first disconnects the old channel, then switches on either
        // success or error.
        if (service != null) {
            // reconnect
            if (service.equals(newService)) {
                // mMultiscreenApp is non-null here, since service is set only through
                // updateServiceAndConnect, which always creates the Application.
                if (!mMultiscreenApp.isConnected()) {
                    launchApplication();
                }
            } else {
                if (mMultiscreenApp != null && mMultiscreenApp.isConnected()) {
                    mMultiscreenApp.disconnect(true, new Result<Client>() {
                        @Override
                        public void onSuccess(Client client) {
                            updateServiceAndConnect(newService);
                        }

                        @Override
                        public void onError(com.samsung.multiscreen.Error error) {
                            Utility.e("disconnect onError: " + error.getMessage());
                            updateServiceAndConnect(newService);
                        }
                    });
                } else {
                    updateServiceAndConnect(newService);
                }
            }
        } else {
            updateServiceAndConnect(newService);
        }

    }

    @Override
    public void disconnect() {
        // Returns early when the flag is false, even if the library channel is still open.
        if (!connected)
            return;

        if (isTVConnected())  {
            mMultiscreenApp.disconnect();
        }

        // Clearing service makes the next connect take the fresh-connection path.
        service = null;

        connected = false;
        if (mServiceReachability != null)
            mServiceReachability.stop();

        // connected is cleared beforehand, so the channel's own disconnect callback will not
        // notify the listener a second time.
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                if (listener != null)
                    listener.onDisconnect(MultiScreenService.this, null);
            }
        });
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:dial-multiscreen-org:service:dial:1");
    }



    /** Methods for support of MultiScreen SDK */

    public Service getDevice() {
        return service;
    }

    @Override
    protected void updateCapabilities() {
        // Advertises every MediaPlayer capability plus two Launcher capability strings.
        List<String> capabilities = new ArrayList<String>();
        for (String capability : MediaPlayer.Capabilities) {
            capabilities.add(capability);
        }
        capabilities.add("Launcher.App.Close");
        capabilities.add("Launcher.MSF");

        setCapabilities(capabilities);
    }

    @Override
    public Launcher getLauncher() {
        return null;
    }

    @Override
    public CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return null;
    }

    @Override
    public void launchApp(String appId, AppLaunchListener listener) {

    }

    @Override
    public void launchAppStore(String appId, AppLaunchListener listener) {

    }

    @Override
    public void launchBrowser(String url, AppLaunchListener listener) {

    }

    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {

    }

    @Override
    public void launchYouTube(String contentId, AppLaunchListener listener) {

    }

    @Override
    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {

    }

    @Override
    public void launchHulu(String contentId, AppLaunchListener listener) {

    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {

    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {

    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {

    }

    @Override
    public void getAppList(AppListListener listener) {

    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return null;
    }

    @Override
    public void getAppState(LaunchSession launchSession, AppStateListener listener) {

    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        return null;
    }

    @Override
    public boolean isConnectable() {
        // Connection needs no pairing step here; connect only needs the device stored in the
        // description.
        return true;
    }

}
