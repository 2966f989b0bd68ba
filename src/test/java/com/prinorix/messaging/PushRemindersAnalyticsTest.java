/*
 * Runs the app with a critical update on the backend and with the push-email and analytics options
 * switched on. It checks that push registration waits for a parent's email, and that a data-only
 * push becomes a notification opening its route. It also checks that the free-to-play reminder
 * runs as unique background work and that the analytics trackers were set up. Before each test the
 * backend's data files are copied to a temporary directory with the update type rewritten. The
 * test sets Constants fields by reflection before the app is launched. The helpers find shown
 * dialogs, a text field and posted notifications.
 */
package com.prinorix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.kochava.base.Tracker;
import com.mobileapptracker.MobileAppTracker;
import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.app.App;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Service;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.notifications.NotificationService;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import standin.backend.Backend;

/**
 * A build that asks for a parent's email before push and sends analytics (its plist options set
 * here), on a server that publishes a critical update: push registration and a push that opens its
 * route, the free-to-play reminder, and the analytics services.
 */
@RunWith(AppRunner.class)
public class PushRemindersAnalyticsTest {

    /**
     * Started in startBackend on the rewritten data and stopped in stopBackend even when the test
     * fails.
     */
    private Backend backend;
    private AppHost host;

    @Before
    public void startBackend() throws Exception {
        // A fresh temporary directory each time, so the shared data files are never changed.
        Path data = Files.createTempDirectory("standin-data");
        // try-with-resources closes the directory stream once the copy is done.
        try (Stream<Path> files = Files.list(Paths.get("stubs/backend/data"))) {
            // The cast lets a Stream feed a for-each loop, whose body may throw the checked
            // IOException.
            for (Path file : (Iterable<Path>) files::iterator) {
                String text = new String(Files.readAllBytes(file), "UTF-8");
                // Only extras.json is changed. The replacement needs the exact text with this
                // spacing, or the file is copied unchanged and stays a routine update.
                if (file.getFileName().toString().equals("extras.json")) {
                    text = text.replace("\"type\": \"routine update\"", "\"type\": \"critical update\"");
                }
                Files.write(data.resolve(file.getFileName()), text.getBytes("UTF-8"));
            }
        }
        // The port comes from the backend.port system property, else Backend.DEFAULT_PORT, and the
        // backend serves the rewritten copy.
        backend = Backend.start(Integer.parseInt(System.getProperty("backend.port", String.valueOf(Backend.DEFAULT_PORT))), data);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theParentsEmailComesBeforePushAndPushRemindersAndAnalyticsReachTheirServices() throws Exception {
        // The shared Constants are changed in place, so the app sees these values from launch on.
        Constants constants = ConfigurationManager.getConstants().get();
        set(constants, "pushRequireEmailEnabled", true);
        set(constants, "flurryApiKeyAndroid", "standin-flurry-key");
        set(constants, "kochavaId", "standin-kochava-guid");
        set(constants, "hasOffersId", "standin-advertiser");
        set(constants, "hasOffersKey", "standin-conversion-key");
        set(constants, "facebookAppId", "100000000000000");
        // A returning viewer, so the prompt is due.
        SharedPreffUtils.firstLaunch();
        // firstLaunch above marks the viewer as returning before the app starts.
        host = AppHost.launchToMainScreen();

        // A critical update is offered to everyone; "Not now" only closes it.
        assertTrue(host.idleUntil(() -> shownDialog("(version 13.6)") != null, Duration.ofSeconds(20)));
        ((android.app.AlertDialog) shownDialog("(version 13.6)")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        // Unlike a routine update, "Not now" on a critical one shows no follow-up message.
        assertNull(shownDialog("You can update the app at any time from the menu."));

        // Push waits for the parent's answer: no token is registered before it.
        Dialog prompt = shownDialog("Hey");
        assertNotNull(prompt);
        // The prompt is showing, yet no push registration has been sent.
        assertNull(backend.lastEvent("register_push_device"));
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        // The neutral button's reply is the email dialog, now the latest shown.
        Dialog email = ShadowDialog.getLatestDialog();
        editText(email).setText("parent@example.org");
        ((androidx.appcompat.app.AlertDialog) email).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Registration waits for the email and then sends it with the device token; the email is
        // also kept in shared preferences.
        assertTrue(host.idleUntil(() -> backend.lastEvent("register_push_device") != null, Duration.ofSeconds(20)));
        Map<String, String> registration = backend.lastEvent("register_push_device");
        assertEquals("parent@example.org", registration.get("email"));
        assertEquals("fcm-token-5e1f0a7c3b9d2468", registration.get("token"));
        assertEquals("parent@example.org", SharedPreffUtils.getParentEmailAddress());

        // A data-only push with a redirect becomes a notification of its message and subtitle; tapping it
        // opens the splash with its route.
        NotificationService messaging = Robolectric.buildService(NotificationService.class).create().get();
        // The message carries only data: message becomes the title, subtitle the text, and
        // redirect the data of the opening intent.
        messaging.onMessageReceived(new RemoteMessage.Builder("standin@fcm.googleapis.com")
                .addData("message", "Mika posted")
                .addData("subtitle", "New on Social")
                .addData("redirect", "post://post-1")
                .build());
        Notification push = notification(NotificationService.NOTIFICATION_ID);
        assertNotNull(push);
        assertEquals("Mika posted", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New on Social", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow gives the intent saved in the pending intent without sending it.
        Intent opens = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("post://post-1", opens.getDataString());
        // Sending it opens the splash with the post route, which ends on the main activity showing
        // that post.
        push.contentIntent.send();
        assertTrue(host.idleUntil(() -> host.current() instanceof CODESMainActivity
                && host.visibleTexts().stream().anyMatch(t -> t.contains("Season 2 of #harborlights is out!")),
                Duration.ofSeconds(30)));

        // The free-to-play reminder: unique work "free_to_play", posted when the system runs it.
        Service video = GsonFactory.createGson().fromJson("{\"enabled\": true, \"free_to_play\": {\"enabled\": true,"
                + " \"interval\": 600, \"local_notification\": {\"enabled\": true, \"message\": \"Free play is back\"}}}",
                Service.class);
        // Idling after setService lets observers of the live data see the new service before the
        // reset.
        VideoServiceLiveData.instance().setService(video);
        host.idle();
        VideoServiceLiveData.instance().resetFreeToPlay(App.getInstance());
        // get() waits on the future for the unique work's current state.
        List<WorkInfo> reminders = WorkManager.getInstance(App.getInstance()).getWorkInfosForUniqueWork("free_to_play").get();
        assertEquals(1, reminders.size());
        // ENQUEUED and not yet run, so no reminder has been posted.
        assertEquals(WorkInfo.State.ENQUEUED, reminders.get(0).getState());
        assertNull(notification(323123));
        // startWork runs the reminder at once instead of after its interval of 600.
        WorkManagerImpl.getInstance(App.getInstance()).startWork(reminders.get(0).getId().toString());
        assertTrue(host.idleUntil(() -> notification(323123) != null, Duration.ofSeconds(20)));
        assertEquals("Free play is back", notification(323123).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Analytics reached Flurry, Facebook, Kochava and MobileAppTracker without stopping any job.
        assertTrue(App.getInstance().analyticsInitialized);
        // The tracker records its configure call together with the id set above.
        assertTrue(Tracker.getRequests().contains("configure standin-kochava-guid"));
        Field trackerField = CODESMainActivity.class.getDeclaredField("mobileAppTracker");
        trackerField.setAccessible(true);
        // The tracker is a private field of the main activity, read by reflection.
        List<String> tracked = ((MobileAppTracker) trackerField.get(host.current())).getRequests();
        assertTrue(tracked.toString(), tracked.contains("init standin-advertiser"));
        assertTrue(tracked.toString(), tracked.contains("existingUser true"));
        assertTrue(tracked.toString(), tracked.contains("measureSession"));
        assertTrue(com.facebook.FacebookSdk.isInitialized());
    }

    /**
     * Writes a private Constants field by reflection; a wrong name throws NoSuchFieldException and
     * fails the test.
     */
    private static void set(Constants constants, String field, Object value) throws ReflectiveOperationException {
        Field f = Constants.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(constants, value);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted under this id, which the reminder checks rely on.
        return shadowOf(manager).getNotification(id);
    }

    private static Dialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The first dialog still showing whose visible texts contain the fragment, or null.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))) {
                return dialog;
            }
        }
        return null;
    }

    private static EditText editText(Dialog dialog) {
        // The first EditText in tree order; a dialog without one fails the test.
        for (View v : views(dialog.getWindow().getDecorView())) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        throw new AssertionError("no text field");
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root)) {
            // isShown also requires every ancestor to be visible, so texts in hidden parts are
            // skipped.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().length() > 0) {
                out.add(((TextView) v).getText().toString().trim());
            }
        }
        return out;
    }

    /**
     * Pre-order list of the view and all its descendants, the root first.
     */
    private static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
