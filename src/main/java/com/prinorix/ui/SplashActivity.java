/*
 * Launch screen that makes sure the app is initialized, then waits for the initial configuration
 * before deciding where to go. If the app is not yet initialized, it binds InitializationService
 * and loads the configuration once the service reports completion. Otherwise it clears caches and
 * loads the configuration at once. The InitialConfigurationLoadedEvent, received through EventBus,
 * opens CODESMainActivity, posts RowsUpdatedEvent and finishes, or on TV with no configuration
 * shows an exit dialog. initializationCompleted also records whether the service is still bound,
 * so unbinding happens at most once.
 */
package com.prinorix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.event.RowsUpdatedEvent;
import com.prinorix.init.InitializationService;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.manager.routing.RoutingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SplashActivity extends BaseAppCompatActivity implements ServiceConnection,
        InitializationService.InitializationListener {

    private ProgressBar progressBar;
    private boolean mainActivityLaunched;
    /**
     * False only while the initialization service is bound and has not finished;
     * onInitializationFinished and onDestroy flip it atomically to decide who unbinds.
     */
    private final AtomicBoolean initializationCompleted = new AtomicBoolean();

    /**
     * Returns false for a null activity; otherwise starts the splash screen and returns true.
     */
    public static boolean startSplashActivity(Activity activity) {
        if (activity == null) {
            return false;
        }

        Intent splashIntent = new Intent(activity, SplashActivity.class);
        activity.startActivity(splashIntent);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpOrientation();
        setContentView(R.layout.activity_splash);
        ImageView splash = findViewById(R.id.iv_splash);
        splash.setImageResource(R.drawable.splash);
        splash.setBackgroundColor(Color.BLACK);
        progressBar = findViewById(R.id.progress);
        if (progressBar != null) {
            // The multiply color zeroes each RGB channel and the add color puts 0xFF back, so the
            // indeterminate spinner draws white.
            progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0x00FFFFFF));
        }

        // Guarded because onResume also registers, and EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        startAppInitialization();
    }

    private void setUpOrientation() {
        // Orientation is locked only on non-TV devices.
        if (!Common.isTV()) {
            setRequestedOrientation(Common.isLandscapeOrientation()
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void startAppInitialization() {
        if (!App.getInstance().isInitialized()) {
            Intent serviceIntent = new Intent(this, InitializationService.class);
            // Reset to false so that onDestroy knows the binding still has to be released.
            initializationCompleted.set(false);
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } else {
            // no initialization needed, proceed
            performLocalCleanup();
            // No service was bound on this path, so the flag is set directly and onDestroy will
            // not unbind.
            initializationCompleted.set(true);
            loadConfiguration();
        }
    }

    private void loadConfiguration() {
        App.graph().configurationManager().loadInitialConfiguration();
    }

    private void performLocalCleanup() {
        App.graph().requestExecutor().clearNetworkCache();
        App.graph().localContentManager().cleanupLocalContent();
    }

    private void checkRoutingLink() {
        final Intent intent = this.getIntent();
        final Uri routingDetails = intent.getData();
        Timber.d("checkRoutingLink %s", routingDetails);
        if (routingDetails != null) {
            ImageView splash = findViewById(R.id.iv_splash);
            // When a link is present, the splash artwork is swapped for the empty drawable.
            splash.setImageResource(R.drawable.empty);
            String routingDetailsString = routingDetails.toString();

            String protocol = App.graph().configurationManager().getConfig().getConfiguration()
                .getRoutingProtocol();
            String urldecoded = "";
            String strippedProtocol = routingDetailsString;
            if (protocol != null) {
                strippedProtocol = routingDetailsString
                    .replace(App.graph().configurationManager().getConfig().getConfiguration()
                        .getRoutingProtocol(), "");
            }

            try {
                urldecoded = URLDecoder.decode(strippedProtocol, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            }

            RoutingManager.addRoute(urldecoded);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Cleared on each resume, so openMainActivity may launch again after the activity returns
        // to the foreground.
        mainActivityLaunched = false;
        progressBar.animate();
        App.getInstance().appWasOpened = true;
        checkRoutingLink();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration done in onCreate or onResume.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The main activity is started only for launcher or leanback-launcher intents, intents
     * carrying data, or a TV whose manufacturer name contains "tcl". It also needs initialization
     * to be complete and no earlier launch from this resume. Any other intent, such as the plain
     * one from startSplashActivity, instead posts RowsUpdatedEvent and finishes.
     */
    private void openMainActivity() {
        Timber.d("openMainActivity");
        MessageManager.getInstance().loadTestMessages();
        Boolean isTCLTV = false;

        if (Build.MANUFACTURER.toLowerCase().contains("tcl") && Common.isTV()) {
            isTCLTV = true;
        }

        if ((getIntent().getCategories() != null &&
                (getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER) ||
                        getIntent().getCategories().contains(Intent.CATEGORY_LEANBACK_LAUNCHER)))
                || getIntent().getData() != null
                || isTCLTV) {

            if (!mainActivityLaunched && initializationCompleted.get()) {
                Intent intent = new Intent(getApplicationContext(), CODESMainActivity.class);
                // Required because the activity is started from the application context rather
                // than from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                mainActivityLaunched = true;
                finish();
            }
        } else {
            EventBus.getDefault().post(new RowsUpdatedEvent());
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Timber.i("connected to initialization service");
        // The binder must be the service's LocalBinder; this activity is passed as the listener
        // for completion.
        InitializationService.LocalBinder binder = (InitializationService.LocalBinder) service;
        binder.startInitialization(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Timber.e("lost connection to initialization service");
    }

    @Override
    public void onInitializationFinished() {
        Timber.i("initialization finished");
        // getAndSet returns true if completion was already recorded, for example by onDestroy, so
        // the service is never unbound twice.
        if (initializationCompleted.getAndSet(true)) {
            return;
        }
        unbindService(this);
        loadConfiguration();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if initialization has not finished yet; setting the flag also makes a later
        // completion callback return early.
        if (!initializationCompleted.getAndSet(true)) {
            unbindService(this);
        }
        super.onDestroy();
    }

    private void showExitDialog() {
        // Posted to the main looper with zero delay; the dialog cannot be cancelled, and its only
        // button ends the process with System.exit(0).
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity
                    .this);
                alertDialog.setTitle(R.string.offline);
                alertDialog.setMessage(R.string.offline_tv);
                alertDialog.setPositiveButton(R.string.exit, (dialog, which) -> System.exit(0));
                alertDialog.setCancelable(false);
                alertDialog.create().show();
            }
        }, 0);
    }

    @Subscribe
    public void onInitialConfigLoaded(InitialConfigurationLoadedEvent event) {
        // A missing configuration blocks startup only on TV; on other devices the main activity
        // opens anyway.
        if (event.getConfiguration() == null && Common.isTV()) {
            showExitDialog();
        } else {
            openMainActivity();
        }
    }
}
