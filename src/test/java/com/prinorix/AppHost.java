package com.prinorix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.prinorix.app.SimpleActivityLifeCycleCallback;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.utils.SharedPreffUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.host.ShadowDispatchingContextImpl;

/**
 * The Android host for the app under Robolectric: it keeps the activity stack, carries out the
 * activity and service starts the app asks for, and sends remote-control keys to the activity on top.
 * Used by the start (AppStart) and by the tests.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> startedServices = new HashSet<>();
    private final Set<ComponentName> stopRequests = new HashSet<>();
    private int startId;
    /** The activity starts no activity here answers (the installer, mail, other apps), oldest first. */
    private final List<Intent> toOtherApps = new ArrayList<>();
    /** The permissions that Android asks the user for at run time. */
    private static final List<String> DANGEROUS = List.of(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS);

    /** Hosts the services that the app binds, then launches the given intent as the launcher would. */
    public static AppHost launch(Intent intent) {
        AppHost host = new AppHost();
        // A device with free storage: Robolectric's file systems report none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(host.app.getDataDir(), 100000, 50000, 50000);
        // A device has an ANDROID_ID; Robolectric's settings hold none.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c3b9d2468");
        // A TV has no touch screen: its windows are never in touch mode, and it has no touch screen
        // feature, so views that keep the focus away on touch screens (an app bar) take it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        installVideoDecoder();
        installAudioEncoder();
        // The TV has a camera attached, facing the viewer.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, camera);
        // A TV's GPU has OpenGL ES 2; Robolectric's device reports no version.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::audioInfo);
        host.grantInstallPermissions();
        host.hostBoundServices();
        host.start(intent);
        host.idle();
        return host;
    }

    /**
     * A TV has an H.264 decoder; Robolectric's codec list holds none. Robolectric's MediaCodec
     * passes each sample through, which is all the player needs to move on through the frames.
     */
    private static void installVideoDecoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.tv.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(levels)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("c2.tv.avc.decoder",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /**
     * A TV's AAC encoder takes input buffers of the size the recorder asks for (16 KiB), which hold a
     * microphone's reads; Robolectric's MediaCodec gives a type it has no encoder for buffers of 512
     * bytes. Its samples pass through, as the decoder's do.
     */
    private static void installAudioEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, (in, out) -> out.put(in)));
    }

    /**
     * MediaPlayer's sources on the network: a WAV file is read as a decoder reads its header, for
     * its length, and so is an MP4 (a video ad in a VideoView), from its movie header. Robolectric's
     * MediaPlayer then plays it on the looper's clock.
     */
    private static ShadowMediaPlayer.MediaInfo audioInfo(DataSource source) {
        try {
            Field uri = DataSource.class.getDeclaredField("dataSource");
            uri.setAccessible(true);
            String location = (String) uri.get(source);
            // A file the app made on the device (a recorded video) is read from its path.
            URL url = location.startsWith("/") ? new java.io.File(location).toURI().toURL() : new URL(location);
            try (InputStream in = url.openStream()) {
                ByteBuffer header = ByteBuffer.wrap(in.readNBytes(4096)).order(ByteOrder.LITTLE_ENDIAN);
                String boxes = new String(header.array(), 0, header.limit(), StandardCharsets.ISO_8859_1);
                int mvhd = boxes.indexOf("mvhd");
                if (boxes.startsWith("ftyp", 4) && mvhd > 0 && mvhd + 24 <= header.limit()) {
                    header.order(ByteOrder.BIG_ENDIAN);
                    return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(mvhd + 20) * 1000L / header.getInt(mvhd + 16)), 0);
                }
                if (header.limit() < 44 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
                    return null;
                }
                return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0);
            }
        } catch (ReflectiveOperationException | IOException | ClassCastException e) {
            return null;
        }
    }

    /** The app started from the TV's launcher, as far as its main screen, with the home screen's message closed. */
    public static AppHost launchToMainScreen() {
        AppHost host = launch(launcherIntent());
        if (!host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofMinutes(1))) {
            throw new AssertionError("no main screen:\n" + host.screen());
        }
        host.closeHomeMessage();
        return host;
    }

    /**
     * The home screen's message, which the main screen asks for, closed with its close button as a viewer
     * closes it. MessageManager stores the frequency of each message it is handed, shown or not, and keeps
     * it for the process: a later test of the class is not shown the message again.
     */
    public void closeHomeMessage() {
        idleUntil(() -> !SharedPreffUtils.loadMessageConfiguration().isEmpty(), Duration.ofSeconds(20));
        Fragment message = ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("MessageFragment");
        if (message instanceof DialogFragment && ((DialogFragment) message).getDialog() != null) {
            ((DialogFragment) message).getDialog().findViewById(R.id.close).performClick();
            idle();
        }
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.prinorix.ui.SplashActivity");
        return intent;
    }

    /** Grants the manifest's install-time permissions, as Android's package installer does. */
    private void grantInstallPermissions() {
        try {
            PackageManager packageManager = app.getPackageManager();
            for (String permission : packageManager.getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!DANGEROUS.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void hostBoundServices() {
        try {
            ServiceInfo[] infos = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : infos) {
                Class<?> type = Class.forName(info.name);
                // Job and messaging services are run by the system's schedulers, not bound.
                if (info.permission != null || type.getName().endsWith("NotificationService")) {
                    continue;
                }
                hostBoundService(new ComponentName(app, info.name));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void hostBoundService(ComponentName component) {
        IBinder binder = service(component).get().onBind(new Intent().setComponent(component));
        if (binder != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(component), component, binder);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(ComponentName component) {
        return services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            System.out.println("[host] no activity for " + intent);
            toOtherApps.add(intent);
            return;
        }
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            for (ActivityController<? extends Activity> c : stack) {
                if (single && c.get().getClass().getName().equals(component.getClassName())) {
                    while (stack.peek() != c) {
                        stack.pop().pause().stop().destroy();
                    }
                    c.newIntent(intent);
                    c.restart().resume();
                    return;
                }
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.pop().pause().stop().destroy();
                }
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && !top.get().isFinishing()) {
                top.pause();
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent.setComponent(component))
                    .create().start();
            // Android runs the service starts asked for while the activity was created and started
            // before it resumes, so they come before the bind connections its resume asks for.
            startServices();
            stack.push(created.postCreate(null).resume().visible().topActivityResumed(true));
            if (top != null && !top.get().isFinishing()) {
                top.stop();
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the app running until the condition holds, or the time is up; says whether it holds. */
    public boolean idleUntil(BooleanSupplier condition, Duration timeout) {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            runLooper(Duration.ofMillis(100));
            carryOutStarts();
            SystemClock.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Runs the main looper, and the work the app hands to other threads, until nothing is left to do. */
    public void idle() {
        // Playing media keeps the looper busy for good; a person's next press comes within seconds.
        for (int quiet = 0, rounds = 0; quiet < 10 && rounds < 30; rounds++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            busy |= runLooper(Duration.ofMillis(100));
            busy |= carryOutStarts();
            // A pause of the wall clock only: SystemClock.sleep would move the looper's clock too,
            // and a timer that repeats (the radio's progress) would then always look like new work.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = busy ? 0 : quiet + 1;
        }
        if (current() != null) {
            topWindow();
        }
    }

    /**
     * Runs the main looper for that time one task at a time: as on a device, a service that a task
     * starts gets its start command before the tasks posted after it, such as a bound client's
     * connection.
     */
    private boolean runLooper(Duration time) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + time.toMillis();
        boolean busy = false;
        Duration next;
        while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end) {
            looper.runOneTask();
            busy |= startServices();
        }
        // The clock alone moves on: the tasks that other threads post meanwhile wait for the next round.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        return busy;
    }

    private boolean carryOutStarts() {
        boolean busy = startServices();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            start(started);
        }
        // An activity that finished while another was on top leaves the task, as on a device.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c != stack.peek() && c.get().isFinishing() && !c.get().isDestroyed()) {
                stack.remove(c);
                c.pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null && top.get().isFinishing()) {
            busy = true;
            ShadowActivity finished = shadowOf(top.get());
            stack.pop().pause();
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) {
                Intent request = top.get().getIntent();
                if (shadowOf(below.get()).getNextStartedActivityForResult() != null) {
                    shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                }
                below.restart().resume();
            }
            // As on a device, the activity below is back on screen before the finished one stops.
            top.stop().destroy();
        }
        // As on a device, the window of an activity that comes to the front gets the input focus then.
        View window = current() == null ? null : current().getWindow().getDecorView();
        if (busy && window != null && !window.hasWindowFocus()) {
            window.getViewRootImpl().windowFocusChanged(true);
        }
        return busy;
    }

    private boolean startServices() {
        boolean busy = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            if (started.getComponent() != null) {
                service(started.getComponent()).withIntent(started).startCommand(0, ++startId);
                startedServices.add(started.getComponent().getClassName());
            }
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            if (stopped.getComponent() != null && startedServices.remove(stopped.getComponent().getClassName())) {
                stopRequests.add(stopped.getComponent());
            }
        }
        // A stopped service ends once no client is bound or binding to it; the next bind creates it
        // anew. As on a device, its end runs none of the app's other work.
        for (ComponentName component : new ArrayList<>(stopRequests)) {
            if (!hasBoundClients(component)) {
                stopRequests.remove(component);
                services.remove(component.getClassName()).get().onDestroy();
                hostBoundService(component);
                busy = true;
            }
        }
        return busy;
    }

    /** Whether a connection is bound, or binding, to the service, as Android's activity manager knows it. */
    private boolean hasBoundClients(ComponentName component) {
        return shadowOf(app).getBoundServiceConnections().stream()
                .anyMatch(connection -> ShadowDispatchingContextImpl.binds(connection, component));
    }

    /** The Home key, which the system keeps: the launcher takes the screen and the app's activity pauses and stops. */
    public void home() {
        stack.peek().pause().stop();
        idle();
    }

    /** The app is picked again from the launcher's recent apps: its activity comes back. */
    public void returnToApp() {
        stack.peek().restart().resume();
        idle();
    }

    /**
     * The system's permission dialog over the activity on top, answered with Allow or Deny: the
     * permissions it asked for are granted or denied and the activity gets the result.
     */
    public void answerPermissions(boolean allow) {
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermissions) {
            System.out.println("[host] no permission request to answer");
            return;
        }
        answeredPermissions = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As Android's dispatch of the dialog's result does, the request ends before the activity hears it.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private ShadowActivity.PermissionsRequest answeredPermissions;

    public List<Intent> startsToOtherApps() {
        return new ArrayList<>(toOtherApps);
    }

    /**
     * The screen on top now, then each screen that comes on top, as it resumes: two that come in one
     * step of the host's clock are both noted.
     */
    public List<Class<?>> screensFromNow() {
        List<Class<?>> screens = new ArrayList<>(List.of(current().getClass()));
        app.registerActivityLifecycleCallbacks(new SimpleActivityLifeCycleCallback() {
            @Override
            public void onActivityResumed(Activity activity) {
                screens.add(activity.getClass());
            }
        });
        return screens;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * A key press (down and up) sent as a remote control sends it: into the input pipeline of the
     * window on top, which leaves touch mode and moves the focus when the app does not take the key.
     */
    public void key(int keyCode) {
        ViewRootImpl window = topWindow().getViewRootImpl();
        long now = SystemClock.uptimeMillis();
        window.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        window.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    /**
     * A key held down: the first down, the repeat that the system flags as a long press, then up.
     * The key is held for the long-press time, so a view's own long press comes first, as on a TV.
     */
    public void longPress(int keyCode) {
        ViewRootImpl window = topWindow().getViewRootImpl();
        long now = SystemClock.uptimeMillis();
        window.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        long held = now + ViewConfiguration.getLongPressTimeout();
        window.dispatchInputEvent(new KeyEvent(now, held, KeyEvent.ACTION_DOWN, keyCode, 1, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS));
        window.dispatchInputEvent(new KeyEvent(now, held, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    /**
     * Lets the app run while a video plays: its clock moves in steps of 5 ms, slower than the wall
     * clock, so that the players' timers see each position (idle's steps of 100 ms skip them), and
     * the starts it asks for are carried out. Keys sent meanwhile go through {@link #press}.
     */
    public boolean playUntil(BooleanSupplier condition, Duration timeout) {
        long end = SystemClock.uptimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            carryOutStarts();
            try {
                Thread.sleep(8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the app run as on a device until the condition holds: its clock follows the wall clock in
     * steps of 5 ms, small enough for the players' timers, and the starts it asks for are carried out.
     * The start runs it so between commands.
     */
    public void liveUntil(BooleanSupplier condition) {
        long offset = System.currentTimeMillis() - SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            runLooper(Duration.ofMillis(5));
            carryOutStarts();
            // The clock keeps no further ahead than the wall clock, and the timers' threads get their turn.
            try {
                Thread.sleep(Math.max(3, SystemClock.uptimeMillis() + offset - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A second of the app's life as it answers a command, on the wall clock as the start runs it. */
    public void answer() {
        long answered = System.currentTimeMillis() + 1000;
        liveUntil(() -> System.currentTimeMillis() >= answered);
    }

    /** A key press (down and up) into the window on top, leaving the app to run on with {@link #playUntil}. */
    public void press(int keyCode) {
        ViewRootImpl window = topWindow().getViewRootImpl();
        long now = SystemClock.uptimeMillis();
        window.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        window.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    /** The user leaves the app with Home, stays away for the given time, then comes back to it. */
    public void away(Duration time) {
        ActivityController<? extends Activity> top = stack.peek();
        top.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        top.restart().resume();
        idle();
    }

    /** The window on top, which the window manager gives the input focus. */
    private View topWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        if (!window.hasWindowFocus()) {
            window.getViewRootImpl().windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return window;
    }

    public void type(String words) {
        View focused = topWindow().findFocus();
        if (focused instanceof EditText) {
            ((EditText) focused).append(words);
        } else {
            System.out.println("[host] no text field has the focus");
        }
        idle();
    }

    /** The keyboard's action key (search, done, next) on the focused field, as the input method sends it. */
    public void imeAction() {
        View focused = topWindow().findFocus();
        if (focused instanceof EditText) {
            EditText field = (EditText) focused;
            field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        } else {
            System.out.println("[host] no text field has the focus");
        }
        idle();
    }

    public void shot(String file) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f,
                    (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The activity, the focused view and the texts a viewer sees. */
    public String screen() {
        Activity activity = current();
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
        if (activity == null) {
            return out.toString();
        }
        View focused = topWindow().findFocus();
        out.append("focus: ").append(describe(focused)).append('\n');
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            out.append("  ").append(text).append('\n');
        }
        return out.toString();
    }

    /** The live threads of that name, to tell whether a screen or service that ended took its threads along. */
    public static List<Thread> threads(String name) {
        List<Thread> threads = new ArrayList<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().equals(name));
        return threads;
    }

    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        texts(current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static String describe(View view) {
        if (view == null) {
            return "none";
        }
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // an id made at run time
        }
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + (texts.isEmpty() ? "" : " " + texts);
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
