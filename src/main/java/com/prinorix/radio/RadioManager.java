/*
 * Controls radio playback from the app side. It binds to RadioService to reach its player, sends
 * start, stop and toggle commands to that service as intents, asks the API for tracks and streams
 * the first one returned. Its RadioStateReceiver turns the service's state broadcasts into play
 * and like button updates through an optional RadioStateObserver, drives a ProgressTimer, and
 * advances to another track when one ends, within the auto-play count and time limits from
 * RadioServiceLiveData. State broadcasts reach this object only after registerServiceReceiver.
 */
package com.prinorix.radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.RadioTrack;
import com.prinorix.event.ErrorNotificationEvent;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.event.tv.UpdateToolBarEvent;
import com.prinorix.livedata.RadioServiceLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Service;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataReceiver;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.request.modifier.DebugRequestModifier;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.tv.RemoteRadioPlayer;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

public class RadioManager implements StreamManager {

    /**
     * Local play flag set from state broadcasts through updatePlayState and cleared by dispose; it
     * is not read back from the service.
     */
    private boolean isPlaying;
    private boolean isRadioLiked;
    /**
     * Number of track ends counted since the last clearAutoPlay, checked against the auto-play
     * count limit.
     */
    private int autoPlayCount;
    /**
     * Checked against the auto-play time limit; this class only resets it, and callers set it
     * through setTotalDuration.
     */
    private long totalDuration;
    private ProgressTimer progressTimer;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private RadioService.RadioBinder binder;
    private Context context;

    //region radio state changes integration
    private RadioStateObserver radioStateObserver;
    /**
     * Non-null only while registered, which makes repeated register and unregister calls harmless.
     */
    private RadioStateReceiver radioStateReceiver;

    /**
     * Binding goes through the application context, so it is not tied to the caller's lifetime,
     * and BIND_AUTO_CREATE creates the service if needed. Binding is asynchronous, so binder and
     * the timer's player stay null until onServiceConnected runs.
     */
    public RadioManager(Context context) {
        this.context = context;
        progressTimer = new ProgressTimer();
        Intent bindIntent = new Intent(context, RadioService.class);
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (RadioService.RadioBinder) service;
                // Gives the timer the service's player so that it can poll positions.
                progressTimer.setRadioPlayer(binder.getRadioPlayer());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
            }
        };
        this.context.getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startStream(String url, Object data) {
        RadioTrack track = (RadioTrack) data;
        context.startService(new Intent(context, RadioService.class)
                .setAction("com.prinorix.radio.action_radio_start")
                .putExtra("radio_data_source", track.trackUrl)
                .putExtra("radio_album", track.name)
                .putExtra("radio_artist", track.artist)
                .putExtra("radio_thumb", track.thumbnailUrl)
        );
    }

    @Override
    public void stopStream() {
        // Only stops the service; unlike dispose it leaves isPlaying, the auto-play counters and
        // the current track unchanged.
        context.startService(new Intent(context, RadioService.class)
                .setAction("com.prinorix.radio.action_radio_stop"));
    }

    @Override
    public void toggleStream() {
        context.startService(new Intent(context, RadioService.class)
                .setAction("com.prinorix.radio.action_radio_toggle"));
    }

    /**
     * A new observer also resets the auto-play counters and the like flag, so auto-play limits
     * count from this subscription.
     */
    public void subscribeToRadioStateChanges(RadioStateObserver observer) {
        radioStateObserver = observer;
        clearAutoPlay();
    }

    /**
     * Replaces the timer's observer; later ticks go only to the new one.
     */
    public void setTimer(ProgressTimer.ITimerObservable observer) {
        progressTimer.setObserver(observer);
    }

    /**
     * With no observer, state broadcasts take the reduced branch of RadioStateReceiver, which only
     * tracks play state and advances tracks.
     */
    public void unSubscribeFromRadioStateChanges() {
        radioStateObserver = null;
    }

    @Override
    public void dispose(boolean disposeUi) {
        Timber.d("dispose");
        context.startService(new Intent(context, RadioService.class)
                .setAction("com.prinorix.radio.action_radio_stop"));
        isPlaying = false;
        clearAutoPlay();
        RadioHolder.setCurrentTrack(null);
    }

    /**
     * Registers only once for the state-changed, logout, permission-denied and interrupted
     * actions. On TIRAMISU and later it is registered as RECEIVER_NOT_EXPORTED, so other apps
     * cannot deliver these actions to it.
     */
    public void registerServiceReceiver(Context context) {
        Timber.d("register radio service receiver");
        if (radioStateReceiver == null) {
            radioStateReceiver = new RadioStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.prinorix.radio.action_radio_state_changed");
            intentFilter.addAction("com.prinorix.radio.RadioSettings.LOGOUT");
            intentFilter.addAction("com.prinorix.radio.RadioSettings.PERMISSION_DENIED");
            intentFilter.addAction("com.prinorix.radio.RadioSettings.INTERRUPTED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(radioStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(radioStateReceiver, intentFilter);
            }
        }
    }

    /**
     * Must get the same Context used for registering, or unregisterReceiver throws
     * IllegalArgumentException.
     */
    public void unregisterServiceReceiver(Context context) {
        Timber.d("unRegister radio service receiver");
        if (radioStateReceiver != null) {
            context.unregisterReceiver(radioStateReceiver);
            radioStateReceiver = null;
        }
    }


    /**
     * Does nothing when no track is current; otherwise it likes the current track's id with the
     * configured provider and reports to dataReceiver.
     */
    public void requestRadioLike(DataReceiver<BooleanContent> dataReceiver) {
        if (RadioHolder.getCurrentTrack() != null) {
            String id = RadioHolder.getCurrentTrack().trackId;
            // With the radio debug flag on, a debug request modifier is registered before the
            // call, as in the other request methods.
            if (Common.DEBUG_RADIO)
                App.graph().apiClient().registerRequestModifier(new DebugRequestModifier("radio_like"));
            App.graph().apiClient().likeRadioTrack(id, getProvider(), dataReceiver);
        }
    }

    /**
     * Asks for the station's next track with isReturn passed through unchanged; the result goes to
     * onDataReceived, which makes it current and streams it.
     */
    public void requestRadioAdvance(String stationId, boolean isReturn) {
        if (Common.DEBUG_RADIO)
            App.graph().apiClient().registerRequestModifier(new DebugRequestModifier("radio_advance"));
        App.graph().apiClient().radioAdvance(stationId, getProvider(), isReturn, isSupportMp3(), this::onDataReceived);
    }

    /**
     * Same path as requestRadioAdvance, used to start a station; advance is passed to the API
     * unchanged.
     */
    public void requestRadioPlay(String stationId, boolean advance) {
        if (Common.DEBUG_RADIO)
            App.graph().apiClient().registerRequestModifier(new DebugRequestModifier("radio_play"));
        App.graph().apiClient().radioPlay(stationId, getProvider(), advance, isSupportMp3(), this::onDataReceived);
    }

    /**
     * Uses the provider of the configured radio service, falling back to a fixed default when
     * services are missing or have no radio entry.
     */
    private String getProvider() {
        Map<String, Service> services = ConfigurationManager.getServices();
        return services != null && services.get("radio") != null ? services.get("radio").getProvider() : "toongoggles";
    }

    /**
     * MP3 is requested only when connected to a cast device that lacks AAC support; without a
     * connection this returns false.
     */
    private boolean isSupportMp3() {
        ConnectSDKManager connectSDKManager = App.graph().connectSDKManager();
        return connectSDKManager.isConnected() && !connectSDKManager.supportsAACAudio;
    }

    /**
     * Only the first track returned is used: it becomes current, the observer refreshes its info,
     * and it is streamed. An empty list leaves the current track and playback unchanged. A failed
     * request surfaces as DataRequestException from getData; its message goes to the observer if
     * one is subscribed, otherwise to the app-wide error handler.
     */
    public void onDataReceived(ContentResponseContainer<RadioTrack> listContainer) {
        try {
            List<RadioTrack> tracks = listContainer.getData().getObjects();
            if (tracks.size() > 0) {

                RadioHolder.setCurrentTrack(tracks.get(0));


                if (radioStateObserver != null) {
                    radioStateObserver.updateInfoUI(false);
                }

                // Reads the track back from RadioHolder, so it streams exactly the track just
                // stored there.
                startStream( RadioHolder.getCurrentTrack().trackUrl, RadioHolder.getCurrentTrack());
            }
        } catch (DataRequestException e) {
            if (radioStateObserver != null) {
                radioStateObserver.parseErrors(e.getMessage());
            } else {
                parseAndShowErrorsInActivity(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Maps known server error texts to localized messages and posts them on EventBus. Too Many
     * Requests only shows the skip message and leaves playback running. Every other error also
     * turns the global radio button off and disposes the session; messages that match no known
     * text are shown as they are.
     */
    private void parseAndShowErrorsInActivity(String errorMessage) {
        Timber.w("parseError: %s ", errorMessage);
        String errorStr;
        if (errorMessage.contains("Too Many Requests")) {
            errorStr = App.getInstance().getString(R.string.radio_skip);
            EventBus.getDefault().post(new ErrorNotificationEvent(R.string.not_premium_title, errorStr));
        } else {
            if (errorMessage.contains("Too Many Devices")) {
                errorStr = App.getInstance().getString(R.string.radio_concurrent_user);
            } else if (errorMessage.contains("Trial Has Expired")) {
                errorStr = App.getInstance().getString(R.string.radio_expired_title) +" "+ App.getInstance().getString(R.string.radio_expired_text);
            } else if (errorMessage.contains("General Error")) {
                errorStr = App.getInstance().getString(R.string.network_problems);
            } else {
                errorStr = errorMessage;
            }
            EventBus.getDefault().post(new ErrorNotificationEvent(R.string.not_premium_title, errorStr));
            EventBus.getDefault().post(new GlobalRadioButtonEvent(false));
            dispose(true);
        }
    }

    private boolean sendTVCloseCommand() {
        boolean isClose = false;
        Timber.d("sendCommand: state://close");
        if ((App.graph().connectSDKManager().isPlayingOnTVApp())) {
            App.graph().connectSDKManager().sendTVCommand("state://close");
            isClose=true;
        }
        return isClose;
    }

    public boolean isRadioLiked() {
        return isRadioLiked;
    }

    public void setRadioLiked(boolean radioLiked) {
        isRadioLiked = radioLiked;
    }

    /**
     * Passes the same flag to both the play button and the like button, so the two always change
     * together.
     */
    private void updatePlayState(boolean isPlaying) {
        this.isPlaying = isPlaying;
        if (radioStateObserver != null) {
            radioStateObserver.updatePlayBtn(isPlaying);
            radioStateObserver.updateLikeBtn(isPlaying);
        }
    }

    /**
     * Called when an auto-play limit is hit: the observer shows its error dialog, and a toggle
     * broadcast is sent in every case.
     */
    private void throwAutoPlayError() {
        if (radioStateObserver != null) {
            radioStateObserver.showErrorDialog();
        }
        context.sendBroadcast(new Intent("com.prinorix.radio.action_radio_toggle"));
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Starts a fresh auto-play budget: count and time go to zero, and the like flag is cleared as
     * well.
     */
    @Override
    public void clearAutoPlay() {
        autoPlayCount = 0;
        totalDuration = 0;
        isRadioLiked =false;
    }

    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public void setTotalDuration(long duration) {
        totalDuration = duration;
    }

    /**
     * True only once the service is bound and has a player.
     */
    @Override
    public boolean isSessionLaunched() {
        return binder != null && binder.getRadioPlayer() != null;
    }

    /**
     * Returns true at once when there is no binder or the player is not a RemoteRadioPlayer; only
     * a remote player decides, and only it receives runnable, so this method never runs runnable
     * itself.
     */
    @Override
    public boolean closeSession(Runnable runnable) {
        Timber.d("close session");
        return binder == null
                || !(binder.getRadioPlayer() instanceof RemoteRadioPlayer)
                || ((RemoteRadioPlayer) binder.getRadioPlayer()).closeSession(runnable);
    }

    /**
     * Passes the content to the observer and drops it when none is subscribed.
     */
    @Override
    public void setRemoteContent(JSONObject content) {
        Timber.d("setRemoteContent");
        if (radioStateObserver != null) {
            radioStateObserver.setRemoteContent(content);
        }
    }

    @Override
    public int getGlobalRadioIconImage() {
        return R.drawable.now_playing_redirect;
    }

    /**
     * Reacts to the service's state broadcast, which carries a radio_state code, and to the
     * logout, permission-denied and interrupted actions, which all end the radio session.
     */
    private class RadioStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equals("com.prinorix.radio.action_radio_state_changed")) {
                    // On TV the toolbar is refreshed on every state change, before the code is
                    // examined.
                    if (Common.isTV()) {
                        EventBus.getDefault().post(new UpdateToolBarEvent());
                    }
                    // Defaults to -1 when the extra is missing; that matches no case and is
                    // ignored.
                    int event = intent.getIntExtra("radio_state", -1);
                    Timber.d("radio state changed: " + event);
                    if (radioStateObserver != null) {
                        switch (event) {
                            case 100:
                                // track ended: advance automatically while within the auto-play limits
                                Timber.d("radio end");
                                // This checks the manager registered in RadioHolder rather than
                                // this object; if it reports not playing, the counter is left
                                // alone and only the buttons are updated.
                                if (RadioHolder.getStreamManager().isPlaying()) {
                                    autoPlayCount++;

                                    // The count is checked after incrementing, e.g. with a limit
                                    // of 3 plays the third track end makes autoPlayCount 3, so the
                                    // error path runs instead of advancing.
                                    if (autoPlayCount < RadioServiceLiveData.instance().getMaxAutoPlays()
                                            && totalDuration < RadioServiceLiveData.instance().getMaxAutoTime()) {
                                        // Advances only while this manager's own flag is still
                                        // set, and clears the like flag for the coming track.
                                        if (isPlaying) {
                                            isRadioLiked = false;
                                            requestRadioAdvance(RadioHolder.getCurrentTrack().stationId, false);
                                        }
                                        progressTimer.stop();
                                    } else {
                                        throwAutoPlayError();
                                    }
                                }
                                // Runs whether or not a new track was requested, so the buttons
                                // show stopped until the next 101 broadcast sets them to playing.
                                updatePlayState(false);
                                break;
                            case 101:
                                // Reloads the player from the binder before starting ticks for the
                                // current track's duration; with no current track the play state
                                // and timer are left unchanged.
                                progressTimer.setRadioPlayer(binder.getRadioPlayer());
                                Timber.d("radio started " + RadioHolder.getCurrentTrack());
                                if (RadioHolder.getCurrentTrack() != null) {
                                    updatePlayState(true);
                                    progressTimer.startTick(RadioHolder.getCurrentTrack().duration);
                                }
                                break;
                            case 102:
                            case 104:
                                // 102 and 104 stop the timer and then fall through to 105, so all
                                // three mark playback stopped; 105 alone leaves the timer running.
                                progressTimer.stop();
                            case 105:
                                updatePlayState(false);
                                break;
                            case 106:
                                // Marks playing again without restarting the progress timer.
                                updatePlayState(true);
                                break;
                        }
                    } else {
                        // Радио обработалось, но некому его отобразить на экране.
                        switch (event) {
                            // Without an observer, isPlaying is cleared here directly before the
                            // limit check, so a repeated end broadcast cannot advance twice; the
                            // like flag and the timer are left alone.
                            case 100:
                                if (isPlaying) {
                                    isPlaying = false;
                                    autoPlayCount++;
                                    if (autoPlayCount < RadioServiceLiveData.instance().getMaxAutoPlays()
                                            && totalDuration < RadioServiceLiveData.instance().getMaxAutoTime()) {
                                        requestRadioAdvance(RadioHolder.getCurrentTrack().stationId, false);
                                    } else {
                                        throwAutoPlayError();
                                    }
                                }
                                break;
                            case 101:
                                // Only the play state is recorded; the progress timer is not
                                // started in this branch.
                                updatePlayState(true);
                                break;
                        }
                    }
                } else if (
                        intent.getAction().equals("com.prinorix.radio.RadioSettings.LOGOUT") ||
                                intent.getAction().equals("com.prinorix.radio.RadioSettings.PERMISSION_DENIED") ||
                                intent.getAction().equals("com.prinorix.radio.RadioSettings.INTERRUPTED")) {
                    // Each of these actions marks playback stopped and disposes through the
                    // manager in RadioHolder, which stops the service and clears the counters and
                    // the current track.
                    updatePlayState(false);
                    RadioHolder.getStreamManager().dispose(true);
                }
            }
        }
    }
    //endregion
}
