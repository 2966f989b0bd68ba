/*
 * Runs radio playback as a bound and started service. onCreate picks a player once (a
 * RemoteRadioPlayer when the connect manager reports a connection, otherwise a RadioPlayer), and
 * onStartCommand routes start, stop and toggle intent actions to handlers that manage audio focus,
 * the MediaSession and the notification. Player events return through the observer callbacks,
 * which rebroadcast them as ACTION_RADIO_STATE_CHANGED with a RADIO_STATE extra. On stream start
 * the track thumbnail is loaded; when the bitmap arrives, metadata goes to the MediaSession on API
 * 21+ or to a RemoteControlClient below that. mSession is created lazily in onStartCommand, so the
 * notification and metadata paths on API 21+ need a start command to have run first.
 */
package com.prinorix.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.RadioTrack;
import com.prinorix.radio.utils.MusicIntentReceiver;
import com.prinorix.tv.RemoteRadioPlayer;
import com.prinorix.ui.manager.ImageLoadingListener;
import com.prinorix.utils.notifications.NotificationUtils;

import timber.log.Timber;

/**
 * Service to play radio streams
 *
 * Also it's implements {@link RadioPlayer.IRadioPlayerObserver} to set observer and parse responses
 * e.g. on Error and etc
 */
public class RadioService extends Service implements RadioPlayer.IRadioPlayerObserver,
        AudioManager.OnAudioFocusChangeListener, ImageLoadingListener {

    /**
     * RADIO_NOTIFICATION_CHANNEL_ID and RADIO_NOTIFICATION_CHANNEL_NAME - constants for build notification channels,
     * RADIO_NOTIFICATION_ID - notification id
     */
    public static final String RADIO_NOTIFICATION_CHANNEL_ID = "ottera_id_02";
    /**
     * Channel id and visible channel name are the same string.
     */
    public static final String RADIO_NOTIFICATION_CHANNEL_NAME = "ottera_id_02";
    /**
     * Shared by startForeground, notify and cancel, so updateNotification replaces the empty
     * foreground notification and removeNotification cancels whichever is showing.
     */
    private static final int RADIO_NOTIFICATION_ID = 199;
    /**
     * METADATA_KEY_ARTWORK - metadata key of the artwork bitmap for the remote control client.
     */
    private static final int METADATA_KEY_ARTWORK = 100;

    /**
     * Implementation of the {@link IRadioPlayer}
     */
    private IRadioPlayer radioPlayer;
    /**
     * Session for playing audio content, for lollipop or higher
     */
    private MediaSession mSession;
    /**
     * Binder returned to bound clients.
     */
    private final IBinder mBinder = new RadioBinder();
    /**
     * AudioManager for managing audio sources and audio output
     */
    private AudioManager audioManager;
    /**
     * Use to handle hardware media button for remote control client before API 21
     */
    private RemoteControlClient mRemoteControlClientCompat;
    /**
     * Use to handle hardware media button
     */
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * Class extends Binder to provide clients with access the {@link IRadioPlayer}
     */
    public class RadioBinder extends Binder {
        /**
         * Reads the field on each call, so once onRadioStart swaps the player, a new call returns
         * the new instance.
         */
        IRadioPlayer getRadioPlayer() {
            return radioPlayer;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return mBinder;
    }

    /**
     * On Android O or higher a notification channel is created and the service goes to the foreground.
     * If the device is connected to the TV, RemoteRadioPlayer will be initialized,
     * otherwise - regular player
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and higher, an empty notification on a low-importance channel puts the
        // service in the foreground straight away; updateNotification later fills it in under the
        // same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(RADIO_NOTIFICATION_CHANNEL_ID, RADIO_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, RADIO_NOTIFICATION_CHANNEL_ID).build();
            startForeground(RADIO_NOTIFICATION_ID, notification);
        }
        // The choice made here holds until onRadioStart runs, which checks the connection again
        // and may create a different player.
        if (App.graph().connectSDKManager().isConnected()) {
            radioPlayer = new RemoteRadioPlayer(this, App.graph().connectSDKManager());
        } else {
            radioPlayer = new RadioPlayer(this);
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Used only by the pre-Lollipop media button path in sendMetadataToScreen and unregistered
        // in onDestroy.
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
    }

    /**
     * Handles the radio actions. Method calls when a {@link Context} such as activity, starts the service
     * by calling {@link android.content.Context#startService(Intent)}.
     * @param intent which parsing to handle exact actions
     * @param flags additional data about the request
     * @param startId flag indicating the given start request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The session is created once, on the first non-null start intent; a null intent skips
            // both session creation and action handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSession == null) {
                initMediaSessions();
            }
            handleIntent(intent);
        }
        // The return value of the base Service implementation is passed through unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Init media session
     */
    private void initMediaSessions() {
        // The session is created inactive; playStream and onRadioToggle switch it on and off.
        mSession = new MediaSession(getApplicationContext(), "RadioSession");
    }

    /**
     * Generate notification action
     * @return built notification action
     */
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        intent.setAction(intentAction);
        // Every action uses request code 1, but the intents differ by action, so Pause/Play and
        // Stop get separate pending intents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Media playback depends on parsed intent action (stop, start or toggle)
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Actions are matched case-insensitively; a null, empty or unknown action does nothing.
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase(RadioSettings.ACTION_RADIO_STOP)) {
                onRadioStop();
            } else if (action.equalsIgnoreCase(RadioSettings.ACTION_RADIO_START)) {
                onRadioStart(intent);
            } else if (action.equalsIgnoreCase(RadioSettings.ACTION_RADIO_TOGGLE)) {
                onRadioToggle();
            }
        }
    }

    /**
     * Action to stop playing streams
     */
    private void onRadioStop() {
        Timber.d("onRadioStop");
        // On a RadioPlayer, stopStream does nothing if the player is already stopped. The
        // notification is removed only on API 21+.
        radioPlayer.stopStream();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null && mSession.isActive()) {
                mSession.setActive(false);
            }
            removeNotification();
        }
    }

    /**
     * Radio start action. Disposes the current player, creates a new one and plays the stream from the intent
     */
    private void onRadioStart(Intent intent) {
        Timber.d("onRadioStart");
        // With a connection and a current remote player, the new remote player is created and
        // played inside the dispose callback, so playback waits for the old one to report
        // disposal. In every other case, including connected with a local player, a new
        // RadioPlayer is created right away.
        if (App.graph().connectSDKManager().isConnected() && radioPlayer instanceof RemoteRadioPlayer) {
            radioPlayer.dispose(() -> {
                radioPlayer = new RemoteRadioPlayer(this, App.graph().connectSDKManager());
                playStream(intent);
            });
        } else {
            // RadioPlayer.dispose ignores its listener, so null is enough here.
            radioPlayer.dispose(null);
            radioPlayer = new RadioPlayer(this);
            playStream(intent);
        }
    }

    /**
     * Initialize playing the stream
     */
    private void playStream(Intent intent) {
        // Focus is dropped before it is requested again, so the service holds at most one focus
        // request for this listener.
        audioManager.abandonAudioFocus(this);
        int request = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == request) {
            // The RADIO_TITLE key maps to the title parameter. An extra that is absent comes
            // through as null, and RadioPlayer uses only the data source.
            radioPlayer.playStream(intent.getStringExtra(RadioSettings.RADIO_DATA_SOURCE), intent.getStringExtra(RadioSettings.RADIO_TITLE),
                    intent.getStringExtra(RadioSettings.RADIO_ARTIST), intent.getStringExtra(RadioSettings.RADIO_THUMBNAIL_URL));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null && !mSession.isActive()) {
                    mSession.setActive(true);
                }
                // The notification shows the Pause action as soon as the request is made, before
                // the stream has been prepared.
                updateNotification(true);
            }
        } else {
            // Refused focus is reported as an error: onError broadcasts STATE_ERROR and removes
            // the notification.
            onError();
        }
    }

    /**
     * Action to pause and resume streams
     */
    private void onRadioToggle() {
        Timber.d("onRadioToggle");
        // isBusy is true only in the started or resumed state, so a paused, stopped or
        // still-preparing player goes to the resume branch. RadioPlayer.resumeStream acts only
        // when paused.
        if (radioPlayer.isBusy()) {
            radioPlayer.pauseStream();
            // Focus is released while paused and requested again on resume.
            audioManager.abandonAudioFocus(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null && mSession.isActive()) {
                    mSession.setActive(false);
                }
                updateNotification(false);
            }
        } else {
            int request = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == request) {
                radioPlayer.resumeStream();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mSession != null && !mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    updateNotification(true);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The session is released on unbind, but the field still holds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null) {
                mSession.release();
            }
        }
        Timber.d("onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Sending to screen a metadata of an item (title + cover image)
     */
    private void sendMetadataToScreen(String title, Bitmap bitmap) {
        // Nothing happens unless the title is non-empty and a bitmap is present.
        if (!TextUtils.isEmpty(title) && bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                updateState(bitmap);
                updateNotification(true);
            } else {
                // in case legacy versions compatibility
                audioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);

                // Request code 0 and no flags; the intent is aimed at MusicIntentReceiver through
                // the component set above.
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                mRemoteControlClientCompat = new RemoteControlClient(mediaPendingIntent);
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                // Passing true to editMetadata clears the earlier metadata before the title and
                // artwork are put.
                mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                        .putBitmap(METADATA_KEY_ARTWORK, bitmap)
                        .apply();
                audioManager.registerRemoteControlClient(mRemoteControlClientCompat);
            }
        }
    }

    /**
     * Updating player state
     */
    private void updateState(Bitmap bitmap) {
        // Relies on a non-null current track and a non-null mSession; the only caller path,
        // onLoadingComplete, checks the track first.
        RadioTrack radioTrack = RadioHolder.getCurrentTrack();
        MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder();
        mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, radioTrack.name);
        mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, radioTrack.album);
        mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, radioTrack.artist);
        mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, radioTrack.artist);
        mediaMetadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
        mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, radioTrack.name);
        mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, radioTrack.album);

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder.setActiveQueueItemId(MediaSession.QueueItem.UNKNOWN_ID);
        stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP);
        // Reports the playing state at position 0 with speed 1 whenever new artwork arrives.
        stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 1f);
        mSession.setMetadata(mediaMetadataBuilder.build());
        mSession.setPlaybackState(stateBuilder.build());
        // Marks the session as the receiver for hardware media buttons and transport controls.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setSessionActivity(NotificationUtils.getPendingIntent(getApplicationContext()));
    }

    /**
     * Remove built earlier notification
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and higher, the channel check runs before the notification is
            // cancelled.
            NotificationUtils.checkNotificationChannel(this);
        }
        if (notificationManager != null) {
            notificationManager.cancel(RADIO_NOTIFICATION_ID);
        }
    }

    /**
     * Update exist notification
     * @param isPlaying true to show the pause action, false to show the play action
     */
    private void updateNotification(boolean isPlaying) {
        // Without a current track there is nothing to show, so any existing notification is
        // removed.
        RadioTrack radioTrack = RadioHolder.getCurrentTrack();
        if (radioTrack == null) {
            removeNotification();
            return;
        }
        // Android O and higher need the channel id in the builder; earlier versions use the
        // channel-less constructor.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, RADIO_NOTIFICATION_CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.watermark));
        builder.setContentTitle(radioTrack.name);
        builder.setContentText(radioTrack.artist);
        builder.setContentInfo(radioTrack.album);
        builder.setColor(getResources().getColor(R.color.radio_notification_color));

        if (isPlaying) {
            builder.addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", RadioSettings.ACTION_RADIO_TOGGLE));
        } else {
            builder.addAction(generateAction(android.R.drawable.ic_media_play, "Play", RadioSettings.ACTION_RADIO_TOGGLE));
        }

        builder.addAction(generateAction(R.drawable.ic_action_stop, "Stop", RadioSettings.ACTION_RADIO_STOP));
        Notification.MediaStyle style = new Notification.MediaStyle();
        // Needs mSession to be non-null; it is created in onStartCommand on API 21+.
        style.setMediaSession(mSession.getSessionToken());
        // Compact view indexes follow the order the actions were added: 0 is Pause/Play and 1 is
        // Stop.
        style.setShowActionsInCompactView(0,1);
        builder.setStyle(style);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.checkNotificationChannel(this);
        }
        if (notificationManager != null) {
            notificationManager.notify(RADIO_NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onStreamStart() {
        Timber.d("onStreamStart");
        RadioTrack radioTrack = RadioHolder.getCurrentTrack();
        if (radioTrack != null) {
            // The thumbnail loads asynchronously, and the flow continues in onLoadingComplete with
            // this service as listener.
            App.graph().imageManager().loadImage(radioTrack.thumbnailUrl, this);
        }
        // The broadcast uses RadioSettings state codes (for example STATE_START = 101), not
        // RadioPlayer's internal codes such as 200.
        sendBroadcast(new Intent(RadioSettings.ACTION_RADIO_STATE_CHANGED)
                .putExtra(RadioSettings.RADIO_STATE, RadioSettings.STATE_START));
    }

    @Override
    public void onSteamStop() {
        Timber.d("onStreamStop");
        sendBroadcast(new Intent(RadioSettings.ACTION_RADIO_STATE_CHANGED)
                .putExtra(RadioSettings.RADIO_STATE, RadioSettings.STATE_STOP));
    }

    @Override
    public void onError() {
        Timber.d("onError");
        sendBroadcast(new Intent(RadioSettings.ACTION_RADIO_STATE_CHANGED)
                .putExtra(RadioSettings.RADIO_STATE, RadioSettings.STATE_ERROR));
        // On error the notification is removed as well as the state being broadcast.
        removeNotification();
    }

    @Override
    public void onStreamEnd() {
        Timber.d("onStreamEnd");
        sendBroadcast(new Intent(RadioSettings.ACTION_RADIO_STATE_CHANGED)
                .putExtra(RadioSettings.RADIO_STATE, RadioSettings.STATE_END));
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        // Teardown order: notification removed, player disposed, focus released, then the legacy
        // media button registrations undone.
        removeNotification();
        radioPlayer.dispose(null);
        audioManager.abandonAudioFocus(this);
        audioManager.unregisterRemoteControlClient(mRemoteControlClientCompat);
        audioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Timber.d("onAudioFocusChange");
        switch (focusChange) {
            // Calling onStreamStart directly reloads the thumbnail and broadcasts STATE_START even
            // when resumeStream found nothing paused.
            case AudioManager.AUDIOFOCUS_GAIN:
                Timber.d("focus : AUDIOFOCUS_GAIN");
                radioPlayer.resumeStream();
                onStreamStart();
                break;
            // Ducking is handled like a transient loss. On a playing RadioPlayer, pauseStream
            // broadcasts STATE_PAUSED through onStreamPaused, and then onSteamStop broadcasts
            // STATE_STOP.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Timber.d("focus : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                radioPlayer.pauseStream();
                onSteamStop();
                break;
            // The same two calls as the ducking case in reverse order, so STATE_STOP is broadcast
            // before STATE_PAUSED.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Timber.d("focus : AUDIOFOCUS_LOSS_TRANSIENT");
                onSteamStop();
                radioPlayer.pauseStream();
                break;
            // Permanent loss stops the stream and stops the service, which leads on to onDestroy
            // and disposal of the player.
            case AudioManager.AUDIOFOCUS_LOSS:
                Timber.d("focus : AUDIOFOCUS_LOSS");
                radioPlayer.stopStream();
                stopSelf();
                break;
        }
    }

    @Override
    public void onStreamPaused() {
        Timber.d("onStreamPaused");
        sendBroadcast(new Intent(RadioSettings.ACTION_RADIO_STATE_CHANGED)
                .putExtra(RadioSettings.RADIO_STATE, RadioSettings.STATE_PAUSED));
    }

    @Override
    public void onStreamResumed() {
        Timber.d("onStreamResumed");
        sendBroadcast(new Intent(RadioSettings.ACTION_RADIO_STATE_CHANGED)
                .putExtra(RadioSettings.RADIO_STATE, RadioSettings.STATE_RESUMED));
    }

    /**
     * Implementation of the {@link ImageLoadingListener} for loading an image for current radio track and
     * setting cover of a current item
     * @param result of the loading (Bitmap of an image)
     */
    @Override
    public void onLoadingComplete(Bitmap result) {
        // The current track is read again when loading finishes, and the result is dropped if
        // there is none.
        RadioTrack radioTrack = RadioHolder.getCurrentTrack();
        if (radioTrack != null) {
            sendMetadataToScreen(radioTrack.name, result);
        }
    }

    /**
     * A failed load is ignored, so the notification from playStream stays without artwork-driven
     * updates.
     */
    @Override
    public void onLoadingFailed(Throwable t) {

    }
}
