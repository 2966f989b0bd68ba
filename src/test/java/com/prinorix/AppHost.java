package com.prinorix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host for the app under Robolectric: it keeps the activity stack, carries out the
 * activity and service starts the app asks for, and sends remote-control keys to the activity on top.
 * Used by the start (AppStart) and by the tests.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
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
        host.grantInstallPermissions();
        host.hostBoundServices();
        host.start(intent);
        host.idle();
        return host;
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
                ComponentName component = new ComponentName(app, info.name);
                ServiceController<? extends Service> controller = service(component);
                IBinder binder = controller.get().onBind(new Intent().setComponent(component));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(app, type), component, binder);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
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
            stack.push(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            carryOutStarts();
            SystemClock.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Runs the main looper, and the work the app hands to other threads, until nothing is left to do. */
    public void idle() {
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            busy |= carryOutStarts();
            SystemClock.sleep(50);
            quiet = busy ? 0 : quiet + 1;
        }
        if (current() != null) {
            topWindow();
        }
    }

    private boolean carryOutStarts() {
        boolean busy = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            if (started.getComponent() != null) {
                service(started.getComponent()).withIntent(started).startCommand(0, ++startId);
            }
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            start(started);
        }
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null && top.get().isFinishing()) {
            busy = true;
            ShadowActivity finished = shadowOf(top.get());
            stack.pop().pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) {
                Intent request = top.get().getIntent();
                if (shadowOf(below.get()).getNextStartedActivityForResult() != null) {
                    shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                }
                below.restart().resume();
            }
        }
        return busy;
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
