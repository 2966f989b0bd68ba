/*
 * Shows a system notification for each incoming Firebase Cloud Messaging message and forwards new
 * registration tokens to UpdateFCMTokenService. onMessageReceived passes the message to
 * handleMessage. It reads title and body from the notification payload and subtitle, thumbnail
 * URL, message and redirect from the data map, replacing any missing value with EMPTY_VALUE.
 * createNotification picks the icon, title and text from whichever values are present and
 * downloads the thumbnail with getBitmapFromURL. It posts the result under NOTIFICATION_ID, so
 * each new notification replaces the previous one.
 */
package com.prinorix.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.SplashActivity;
import com.prinorix.utils.notifications.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java8.util.Optional;

import timber.log.Timber;

public class NotificationService extends FirebaseMessagingService {

    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_THUMBNAIL_URL = "thumbnail_url";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_REDIRECT = "redirect";
    public static final String EMPTY_VALUE = "";
    public final static int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is sent to the server in a background job, and only if it differs from the
        // stored one.
        UpdateFCMTokenService.start(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Timber.d("new FCM message received");
        if (message != null) {
            handleMessage(message);
        }
    }

    //Prepare notification data and create the notification
    private void handleMessage(RemoteMessage message) {
        Timber.d("From: %s", message.getFrom());

        Optional<RemoteMessage> remoteMessage = Optional.ofNullable(message);

        // A missing notification payload, map entry or title leaves the chain empty, so every
        // value below is a non-null string.
        String title = remoteMessage.map(RemoteMessage::getNotification).map(RemoteMessage.Notification::getTitle).orElse(EMPTY_VALUE);
        String body = remoteMessage.map(RemoteMessage::getNotification).map(RemoteMessage.Notification::getBody).orElse(EMPTY_VALUE);
        String subtitle = remoteMessage.map(RemoteMessage::getData).map(map -> map.get(KEY_SUBTITLE)).orElse(EMPTY_VALUE);
        String thumbnailUrl = remoteMessage.map(RemoteMessage::getData).map(map -> map.get(KEY_THUMBNAIL_URL)).orElse(EMPTY_VALUE);
        String messageFromData = remoteMessage.map(RemoteMessage::getData).map(map -> map.get(KEY_MESSAGE)).orElse(EMPTY_VALUE);
        String redirect = remoteMessage.map(RemoteMessage::getData).map(map -> map.get(KEY_REDIRECT)).orElse(EMPTY_VALUE);

        Timber.d("Message notification title %s", title);
        Timber.d("Message notification body %s", body);
        Timber.d("Message notification subtitle %s", subtitle);
        Timber.d("Message notification thumbnail %s", thumbnailUrl);
        Timber.d("Message notification redirect %s", redirect);
        Timber.d("Message notification message %s", messageFromData);

        createNotification(messageFromData, redirect, title, subtitle, body, thumbnailUrl);
    }

    //Create push notification
    private void createNotification(String messageFromData, String redirect, String title, String subtitle, String body, String thumbnailUrl) {
        //Get notification manager instance
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Without a notification manager, nothing is shown and the message is dropped.
        if (notificationManager == null) {
            return;
        }

        // for 8.0
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtils.checkNotificationChannel(this);
        }

        //Create intent that opens when you tap in notification
        Intent intent = new Intent(this, SplashActivity.class);
        // With no redirect, the data is the URL-encoded navigation link for noredirect; otherwise
        // the redirect string is used as given.
        intent.setData(Uri.parse(TextUtils.isEmpty(redirect) ? URLEncoder.encode(RoutingManager.generateNavLink("noredirect")) : redirect));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its data
        // to the latest message's.
        PendingIntent androidCodesIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Falls back to black when no theme is configured.
        int appColor = ConfigurationManager.getTheme().map(Theme::getAppColor).orElse(Color.BLACK);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "com.dmr.asiancrush.tv")
                .setColor(appColor)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ConfigurationManager.getName()))
                .setAutoCancel(true);

        // thumbnailUrl is never null here, so a download is always tried; an empty URL makes the
        // URL constructor throw MalformedURLException, which is caught, so the app icon is used.
        if (thumbnailUrl != null) {
            Bitmap bitmap = getBitmapFromURL(thumbnailUrl);

            if (bitmap != null) {
                mBuilder.setLargeIcon(bitmap);
                // The silhouette small icon is used only next to a downloaded large icon.
                mBuilder.setSmallIcon(R.drawable.silhouette_icon);
            } else {
                mBuilder.setSmallIcon(R.drawable.app_icon);
            }
        } else {
            mBuilder.setSmallIcon(R.drawable.app_icon);
        }

        if (!TextUtils.isEmpty(title)) {
            mBuilder.setContentTitle(title);
        } else {
            // The title falls back to the data message, which may itself be empty.
            mBuilder.setContentTitle(messageFromData);
        }

        //Check what part of message to show in notification depending on availability
        if (!TextUtils.isEmpty(subtitle)) {
            if (!TextUtils.isEmpty(body)) {
                // For example, subtitle "Episode 2" and body "Now streaming" give "Episode 2 - Now
                // streaming"; with neither, the configured app name is shown.
                mBuilder.setContentText(subtitle + " - " + body);
            } else {
                mBuilder.setContentText(subtitle);
            }
        } else if (!TextUtils.isEmpty(body)) {
            mBuilder.setContentText(body);
        } else {
            mBuilder.setContentText(ConfigurationManager.getName());
        }

        mBuilder.setContentIntent(androidCodesIntent);

        //Show notification
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    //Downloads the thumbnail of the push notification
    private static Bitmap getBitmapFromURL(String strURL) {
        // Downloads synchronously on the calling thread; any I/O failure returns null.
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the finally block disconnects;
            // decodeStream returns null when the bytes are not a decodable image.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
