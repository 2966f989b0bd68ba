/*
 * Builds and posts the app's local notifications: a delayed free-to-play message and media
 * controls for background video playback. Two channels back them, a general one and a silent
 * foreground one. On Android O and later each channel is registered just before a notification
 * that needs it is built, and creation is skipped when the channel already exists. The
 * free-to-play message runs through WorkManager: setUpFreeToPlayNotification enqueues
 * NotificationWorker, which later calls createFreeToPlay. cancelFreeToPlayNotification removes
 * both the pending work and any message already shown.
 */
package com.prinorix.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.AppActivityLifecycleCallback;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.configuration.FreeToPlay;
import com.prinorix.manager.configuration.LocalNotification;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.radio.NotificationBroadcastReceiver;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import timber.log.Timber;

public class NotificationUtils {

    /**
     * Channel for the free-to-play message; getNotificationManager also ensures it exists before
     * playback controls are posted.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.dmr.asiancrush.tv";
    /**
     * Channel for the foreground-service and playback-control notifications; it is created with
     * its sound cleared.
     */
    private static final String NOTIFICATION_FOREGROUND_CHANNEL_ID = "com.dmr.asiancrush.tv_foreground";

    /**
     * Unique WorkManager name, so at most one free-to-play job is pending at a time.
     */
    private static final String FREE_TO_PLAY_NAME = "free_to_play";
    private static final int FREE_TO_PLAY_NOTIFICATION_ID = 323123;
    /**
     * Shared by showBackgroundPlaybackNotification and closeForegroundNotification, so a new
     * playback notification replaces the old one and closing removes it.
     */
    public static final int VIDEO_FOREGROUND_NOTIFICATION_ID = 7556756;

    /**
     * Calls NotificationManager.getNotificationChannel through the helper, so callers must be on
     * Android O or later; the callers here check the SDK level first.
     */
    public static void checkNotificationChannel(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Timber.e("Error at creating channel. NotificationManager is null");
            return;
        }
        final NotificationChannel notificationChannel =
            createNotificationChannel(context, notificationManager, NOTIFICATION_CHANNEL_ID);
        if (notificationChannel != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            Timber.d("created notification channel: %s", NOTIFICATION_CHANNEL_ID);
        }
    }

    private static void checkForegroundNotificationChannel(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Timber.e("Error at creating channel. NotificationManager is null");
            return;
        }
        final NotificationChannel notificationChannel = createNotificationChannel(context,
            notificationManager, NOTIFICATION_FOREGROUND_CHANNEL_ID);
        if (notificationChannel != null) {
            // Cleared before registering, so ongoing playback and service notifications make no
            // sound; it only applies at first creation, since an existing channel makes the helper
            // return null.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Timber.d("created foreground notification channel: %s", NOTIFICATION_FOREGROUND_CHANNEL_ID);
        }
    }

    /**
     * Returns a new channel only when none with this ID exists, named and described with the app
     * name, at default importance and public on the lock screen; otherwise returns null so callers
     * skip registration. It does not register the channel itself.
     */
    private static NotificationChannel createNotificationChannel(final Context context,
                                                                 final NotificationManager notificationManager,
                                                                 final String channelId) {
        final NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            final String appName = context.getString(R.string.app_name);
            final NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(appName);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            return channel;
        }
        return null;
    }

    /**
     * Removes one posted notification by ID; a null context is logged and ignored.
     */
    public static void clear(final Context context, final int notificationId) {
        if (context == null) {
            Timber.e("Can't clear notification %1$s because context is null", notificationId);
            return;
        }
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    public static void clearAll(final Context context) {
        if (context == null) {
            Timber.e("Can't clear notifications because context is null");
            return;
        }

        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Schedules the free-to-play notification after the configured wait in seconds. REPLACE
     * restarts the countdown: a wait of 3600 set again ten minutes later fires an hour after the
     * second call. A null wait enqueues nothing, and any earlier job stays pending.
     */
    public static void setUpFreeToPlayNotification(final Context context) {
        final Long workDelay = VideoServiceLiveData.instance().getFreeToPlaySecondsToWait();
        if (workDelay != null) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(FREE_TO_PLAY_NAME, ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInitialDelay(workDelay, TimeUnit.SECONDS)
                        .build());
        }
    }

    /**
     * Undoes both stages: the pending job and an already-posted message.
     */
    public static void cancelFreeToPlayNotification(final Context context) {
        Timber.d("Notification cancel");
        WorkManager.getInstance(context).cancelUniqueWork(FREE_TO_PLAY_NAME);
        clear(context, FREE_TO_PLAY_NOTIFICATION_ID);
    }

    /**
     * Runs when NotificationWorker fires. It reads the free-to-play configuration at display time,
     * not scheduling time, so later changes are honored. Missing config, a disabled notification
     * or an empty message posts nothing.
     */
    static void createFreeToPlay(final Context context) {
        Timber.d("Notification createFreeToPlay");
        final LocalNotification notification =
            VideoServiceLiveData.instance().freeToPlayOptional().map(FreeToPlay::getLocalNotification)
                .orElse(null);
        if (context == null || notification == null || !notification.isEnabled()
            || TextUtils.isEmpty(notification.getMessage())) {
            Timber.e("Error at creating notification");
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkNotificationChannel(context);
        }
        // BigTextStyle shows long messages in full. The fixed ID means a repeat replaces the
        // previous message, and auto-cancel removes it on tap.
        final Notification notificationToDisplay =
            new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setColor(Color.WHITE)
            .setSmallIcon(R.drawable.app_icon)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(notification.getMessage())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
            .setAutoCancel(true)
            .setContentIntent(getPendingIntent(context))
            .build();

        NotificationManagerCompat.from(context).notify(FREE_TO_PLAY_NOTIFICATION_ID, notificationToDisplay);
    }

    /**
     * Chooses the tap target. When the context is the App and its lifecycle callback reports a top
     * activity, the intent opens CODESMainActivity. Any other context, or no top activity, opens
     * SplashActivity with a navigation link built from "noredirect".
     */
    public static PendingIntent getPendingIntent(final Context context) {
        final ComponentName componentName =
            Optional.ofNullable(context)
                .filter(App.class::isInstance)
                .map(App.class::cast)
                .map(App::getAppActivityLifecycleCallback)
                .map(AppActivityLifecycleCallback::getTopActivity)
                .orElse(null);
        Intent intent = new Intent(context, CODESMainActivity.class);
        if (componentName == null) {
            intent = new Intent(context, SplashActivity.class);
            intent.setData(Uri.parse(RoutingManager.generateNavLink("noredirect")));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes
        // it instead of creating another.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a blank notification on the silent foreground channel, ensuring that channel first
     * on Android O and later; it is built here but not posted.
     */
    public static Notification createForegroundServiceNotification(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkForegroundNotificationChannel(context);
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_FOREGROUND_CHANNEL_ID)
            .setContentTitle("")
            .setContentText("")
            .build();
    }

    /**
     * Nothing happens when the system notification service is unavailable.
     */
    public static void closeForegroundNotification(final Context context) {
        getNotificationManager(context)
            .ifPresent(notificationManager -> notificationManager.cancel(VIDEO_FOREGROUND_NOTIFICATION_ID));
    }

    /**
     * Posts the media controls for this video and state, replacing whatever is under the shared
     * ID.
     */
    public static void showBackgroundPlaybackNotification(final Context context,
                                                          final Video video,
                                                          final MediaSessionCompat mediaSession,
                                                          final boolean isPlaying,
                                                          final boolean isLocked) {
        getNotificationManager(context)
            .ifPresent(notificationManager -> notificationManager.notify(VIDEO_FOREGROUND_NOTIFICATION_ID,
                createPlayControlNotification(context, video, mediaSession, isPlaying, isLocked)));
    }

    /**
     * Wraps the system service in an Optional so callers skip work when it is null. On Android O
     * and later it ensures the general channel before returning.
     */
    private static Optional<NotificationManager> getNotificationManager(final Context context) {
        final NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkNotificationChannel(context);
        }
        return Optional.ofNullable(notificationManager);
    }

    private static Notification createPlayControlNotification(final Context context,
                                                              final Video video,
                                                              final MediaSessionCompat mediaSession,
                                                              final boolean isPlaying,
                                                              final boolean isLocked) {
        // Seeking is offered for on-demand video only: live video, and linear video while the
        // linear player is enabled, get no rewind or fast-forward.
        final boolean isSeekingEnabled =
            !video.isLive() && !(video.checkVideoType("linear") && VideoServiceLiveData.instance().isLinearPlayerEnabled());
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_FOREGROUND_CHANNEL_ID)
            .setOngoing(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
            .setContentTitle(video.getName())
            .setContentText(video.getBriefOrDescription())
            .setContentIntent(getPendingIntent(context))
            .setColor(Color.BLACK);

        // Order matters because the compact view below picks actions by index: rewind, play or
        // pause, fast-forward, then stop.
        if (isSeekingEnabled) {
            notificationBuilder.addAction(generateAction(context, android.R.drawable.ic_media_rew,
                R.string.notification_title_rewind, "com.prinorix.playback.fast_backward"));
        }
        if (isPlaying) {
            notificationBuilder.addAction(generateAction(context, android.R.drawable.ic_media_pause,
                R.string.notification_title_pause, "com.prinorix.playback.pause"));
        } else {
            notificationBuilder.addAction(generateAction(context, android.R.drawable.ic_media_play,
                R.string.notification_title_play, "com.prinorix.playback.play"));
        }
        if (isSeekingEnabled) {
            notificationBuilder.addAction(generateAction(context, android.R.drawable.ic_media_ff,
                R.string.notification_title_fast_forward, "com.prinorix.playback.fast_forward"));
        }
        // A locked player gets no stop action.
        if (!isLocked) {
            notificationBuilder.addAction(generateAction(context, R.drawable.ic_action_stop,
                R.string.notification_title_stop, "com.prinorix.playback.stop"));
        }

        // With seeking the indices are rewind 0, play/pause 1, fast-forward 2, stop 3, so {1, 3}
        // picks play/pause and stop; without seeking they are play/pause 0 and stop 1. When locked
        // there is no stop, so only play/pause shows: index 1 with seeking, 0 without.
        final int[] onlyPlayerActions = isSeekingEnabled ? new int[]{1, 3} : new int[]{0, 1};
        final int[] compactActions = isLocked ? new int[]{isSeekingEnabled ? 1 : 0} : onlyPlayerActions;
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(compactActions));

        return notificationBuilder.build();
    }

    /**
     * Builds a button that broadcasts intentAction to NotificationBroadcastReceiver. Every button
     * uses request code 1, but the intents differ by action, so each gets its own pending intent.
     */
    private static NotificationCompat.Action generateAction(
        final Context context, final int icon, final int title, final String intentAction) {
        final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(intentAction);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, context.getString(title), pendingIntent).build();
    }
}
