/*
 * Keeps a single Connect SDK TV connection and reports its lifecycle to every registered
 * OnConnectionStateListener. connectToDevice configures the cast and Tizen application IDs from
 * configuration constants, marks the state CONNECTING, attaches deviceListener and connects. The
 * deviceListener callbacks then move mTvConnectionState to CONNECTED or DISCONNECTED and notify
 * the listeners. On a ready device with a MultiScreenService, delayed string commands initialize
 * the TV app, hand over the current show and send a token. Replies return through onSuccess, which
 * can mark the app HIDDEN or CONNECTED again, or start disconnect.
 */
package com.prinorix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.radio.RadioHolder;
import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePickerListView;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ConnectSDKManager implements Launcher.AppInfoListener {

    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int HIDDEN = 3;
    /**
     * Cleared when a ready device's model or friendly name contains "roku" in any case, but only
     * if both names are non-null. It is set back to true only in onDeviceDisconnected.
     */
    public boolean supportsAACAudio = true;
    private ConnectableDevice mTV;
    private int mTvConnectionState = DISCONNECTED;
    /**
     * Decided per service type in connectToDevice, and cleared when sendTVCommand finds no device.
     */
    private boolean playingOnTVApp = false;
    /**
     * A set, so registering the same listener twice keeps one entry. Iteration order is
     * unspecified, so listeners must not rely on being called in order.
     */
    private Set<OnConnectionStateListener> listeners = new HashSet<>();
    /**
     * Runs the delayed teardown in disconnect.
     */
    Handler exitHandler = new Handler();

    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        // Schedules the delayed initialization and token commands after onDeviceReady.
        Handler handler = new Handler();

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            // Pairing types other than FIRST_SCREEN and PIN_CODE notify no one.
            switch (pairingType) {
                case FIRST_SCREEN:
                    for (Iterator<OnConnectionStateListener> it = listeners.iterator() ; it.hasNext(); ) {
                        OnConnectionStateListener listener = it.next();
                        listener.onPairAlertRequested();
                    }
                    break;
                case PIN_CODE:
                    for (Iterator<OnConnectionStateListener> it = listeners.iterator() ; it.hasNext(); ) {
                        OnConnectionStateListener listener = it.next();
                        listener.onPairCodeRequested();
                    }
                    break;
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Timber.w("Failed to connect to " + device.getIpAddress());
            // The listener is detached before the reference is dropped, so later callbacks from
            // this device no longer reach the manager. mTV may already be null after a teardown.
            if (mTV != null) {
                mTV.removeListener(deviceListener);
                mTV.disconnect();
                mTV = null;
            }

            mTvConnectionState = DISCONNECTED;
            for (Iterator<OnConnectionStateListener> it = listeners.iterator() ; it.hasNext(); ) {
                OnConnectionStateListener listener = it.next();
                listener.onConnectionFailed();
            }
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Timber.d("onDeviceReady");
            if (device != null) {
                if (device.getModelName() != null && device.getFriendlyName() != null &&
                        (device.getModelName().toLowerCase(Locale.ENGLISH).contains("roku") || device.getFriendlyName().toLowerCase(Locale.ENGLISH).contains("roku"))) {
                    supportsAACAudio = false;
                }

                // Only the first MultiScreenService gets the startup commands. A device without
                // one still becomes CONNECTED but gets no commands.
                for (DeviceService service : device.getServices()) {
                    if (service instanceof MultiScreenService) {
                        MultiScreenService multiScreenService = (MultiScreenService) service;
                        // The first batch waits 2000 ms, or 500 ms if the TV side is already
                        // connected, and the token follows 5000 ms later. For example, 2000 gives
                        // the token at 7000 ms and 500 gives it at 5500 ms.
                        int time = 2000;

                        if(multiScreenService.isTVConnected()) {
                            time = 500;
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // sendTVCommand looks up mTV when the runnable runs. If the device
                                // was dropped during the delay, nothing is sent and playingOnTVApp
                                // is cleared.
                                sendTVCommand("state://initialize");

                                if (App.getInstance().getCurrentShow() != null) {
                                    // Dispose the radio stream before handing the show over to the TV
                                    if (RadioHolder.getStreamManager() != null) {
                                        RadioHolder.getStreamManager().dispose(true);
                                    }
                                    sendTVCommand("show://" + App.getInstance().getCurrentShow().getId());
                                }

                            }
                        }, time);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String token = App.getInstance().getToken();
                                if (token != null) {
                                    sendTVCommand("token://" + token + "/Android");
                                } else {
                                    // Without a login token, the TV still receives an anonymous
                                    // token so it knows the sender platform.
                                    sendTVCommand("token://anonymous/Android");
                                }

                            }
                        }, time + 5000);
                        break;
                    }
                }

                mTvConnectionState = CONNECTED;
                for (Iterator<OnConnectionStateListener> it = listeners.iterator() ; it.hasNext(); ) {
                    OnConnectionStateListener listener = it.next();
                    listener.onRegisterSuccess();
                }
            } else {
                // A null device is handled like a disconnect, which resets state and notifies
                // onConnectionEnded.
                onDeviceDisconnected(device);
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Timber.d("onDeviceDisconnected");
            if (device != null) {
                Timber.d("Failed to connect to " + device.getIpAddress());
            }
            supportsAACAudio = true;
            if (deviceListener != null && mTV != null) {
                mTV.removeListener(deviceListener);
            }

            mTV = null;
            mTvConnectionState = DISCONNECTED;
            for (Iterator<OnConnectionStateListener> it = listeners.iterator() ; it.hasNext(); ) {
                OnConnectionStateListener listener = it.next();
                listener.onConnectionEnded();
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {}
    };

    public interface OnConnectionStateListener {

        void onRegisterSuccess();

        void onConnectionRequested();

        void onConnectionFailed();

        void onConnectionEnded();

        void onPairAlertRequested();

        void onPairCodeRequested();
    }

    @Override
    public void onSuccess(AppInfo object) {
        // Handles replies to commands sent with this object as the listener. A "success" result
        // only forwards an optional state object, then returns without checking for a command.
        // Otherwise a "command" field of "hide", "exit" or "resume" changes the connection state.
        JSONObject responseMessage = object.getRawData();

        try {
            if (responseMessage.has("result") && responseMessage.get("result").toString().equalsIgnoreCase("success")) {
                if (responseMessage.has("state")) {
                    // The cast assumes "state" is a JSON object. getStreamManager() is
                    // null-checked here, as at the other call sites.
                    if (RadioHolder.getStreamManager() != null) {
                        RadioHolder.getStreamManager().setRemoteContent((JSONObject) responseMessage.get("state"));
                    }
                }
                return;
            }
            else if (responseMessage.has("command")) {
                // equals compares the raw value, so only a JSON string equal to the command
                // matches. Any other command is ignored.
                if (responseMessage.get("command").equals("hide")) {
                    Timber.d("App Was Hidden");
                    mTvConnectionState = HIDDEN;
                }
                else if (responseMessage.get("command").equals("exit")) {
                    Timber.d("App Was Closed");
                    disconnect();
                }
                else if (responseMessage.get("command").equals("resume")) {
                    Timber.d("App Resumed");
                    mTvConnectionState = CONNECTED;
                }
            }

        } catch (JSONException e) {
            // A malformed reply is only logged and leaves the connection state unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        Timber.w("MESSAGE ERROR: " + error.getLocalizedMessage());
    }

    // region getters
    public int getCurrentConnectionState() {
        return mTvConnectionState;
    }

    public boolean isPlayingOnTVApp() {
        return playingOnTVApp;
    }

    // endregion

    // region Connecting and Disconnecting
    public void startDiscovery() {
        Timber.i("startDiscovery");
        // DiscoveryManager.getInstance throws an Error when the manager was never initialized,
        // which is why Error is caught. The fragment's setupPicker recovers from the same Error by
        // calling DiscoveryManager.init.
        try {
            DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
            DiscoveryManager.getInstance().start();
        } catch (Error e) {
            Timber.e("DiscoveryManager", "Start Discovery Error: " + e);
        }
    }

    public void stopDiscovery() {
        Timber.i("stopDiscovery");
        try {
            DiscoveryManager.getInstance().stop();
        } catch (Error e) {
            Timber.e("DiscoveryManager", "Stop Discovery Error: " + e);
        }
    }

    public void addOnConnectionStateListener(OnConnectionStateListener listener) {
        listeners.add(listener);
    }

    public void removeOnConnectionStateListener(OnConnectionStateListener listener) {
        listeners.remove(listener);
    }

    public void connectToDevice(ConnectableDevice device) {
        // The flag is cleared first so that it stays false when no configuration constants are
        // present. The loop does not break, so the last matching service decides it. For example,
        // DIAL then Cast gives false, and Cast then DIAL gives true. The application IDs are set
        // through static setters, so they apply to every such service.
        playingOnTVApp = false;
        ConfigurationManager.getConstants().ifPresent((c) -> {
            for (DeviceService service : device.getServices()) {
                if (service instanceof CastService) {
                    CastService castService = (CastService) service;
                    if (!TextUtils.isEmpty(c.getGoogleCastID())) {
                        CastService.setApplicationID(c.getGoogleCastID());
                    }
                    playingOnTVApp = false;
                } else if (service instanceof MultiScreenService) {
                    MultiScreenService multiScreenService = (MultiScreenService) service;
                    if(!TextUtils.isEmpty(c.getTizenID()) && !TextUtils.isEmpty(c.getTizenChannel())) {
                        MultiScreenService.setApplicationID(c.getTizenID());
                        MultiScreenService.setChannelID(c.getTizenChannel());
                    }
                    playingOnTVApp = true;
                } else if (service instanceof DIALService) {
                    playingOnTVApp = true;
                }
            }
        });

        // Listeners learn of the attempt before connect() is called, so the UI shows the
        // connecting state before any device callback arrives.
        mTvConnectionState = CONNECTING;
        for (Iterator<OnConnectionStateListener> it = listeners.iterator() ; it.hasNext(); ) {
            OnConnectionStateListener listener = it.next();
            listener.onConnectionRequested();
        }

        mTV = device;
        mTV.addListener(deviceListener);
        mTV.connect();
    }

    public void disconnect() {
        Timber.d("disconnect");
        sendTVCommand("state://close");
        exitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (RadioHolder.getStreamManager() != null &&
                        !RadioHolder.getStreamManager().closeSession(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                })) {
                    return;
                }

                if (mTV != null && mTV.isConnected()) {
                    mTV.disconnect();
                    mTV.removeListener(deviceListener);
                }

                // The reference and state are reset even if the device was already disconnected,
                // and listeners are always told the connection ended.
                mTV = null;
                mTvConnectionState = DISCONNECTED;

                for (Iterator<OnConnectionStateListener> it = listeners.iterator(); it.hasNext(); ) {
                    OnConnectionStateListener listener = it.next();
                    listener.onConnectionEnded();
                }
            }
        }, 500);
    }

    protected ConnectableDevice getTv() {
        return mTV;
    }

    public void sendPair(String pair) {
        if (mTV != null) {
            mTV.sendPairingKey(pair);
        }
    }

    public void cancelPairing() {
        if (mTV != null) {
            mTV.cancelPairing();
        }
    }

    public boolean hasDevice() {
        return mTV != null;
    }

    public boolean isConnected() {
        return mTV != null && mTV.isConnected();
    }
    // endregion

    public void sendTVCommand(String command) {
        // Commands go only through the first MultiScreenService; on devices without one they are
        // dropped without notice. Replies and errors come back to this object's onSuccess and
        // onError.
        if (getTv() != null && getTv().getServices() != null) {
            for (DeviceService service : getTv().getServices()) {
                if (service instanceof MultiScreenService) {
                    final MultiScreenService multiScreenService = (MultiScreenService) service;
                    if (mTvConnectionState == HIDDEN && !command.equalsIgnoreCase("state://retrieve")) {
                        mTvConnectionState = CONNECTED;
                        multiScreenService.launchApplication();
                    }
                    multiScreenService.sendTVCommand(command, this);
                    break;
                }
            }
        } else {
            playingOnTVApp = false;
        }

    }

    public Dialog getPickerDialog(Activity activity, int title) {

        int theme;
        // The alert theme is used from API 22 on; older releases use the dark device-default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        DevicePickerListView view = new DevicePickerListView(activity);
        builder.setView(view);
        builder.setTitle(title);
        builder.setIcon(R.drawable.cast_on);

        final Dialog dialog = builder.create();

        // Choosing a device starts the connection and then dismisses the dialog. The fragment's
        // dismiss listener stops discovery at that point.
        view.setOnItemClickListener((parent, view1, position, id) -> {
            ConnectableDevice tv = (ConnectableDevice) parent.getItemAtPosition(position);
            connectToDevice(tv);
            dialog.dismiss();

        });

        return dialog;
    }

}
