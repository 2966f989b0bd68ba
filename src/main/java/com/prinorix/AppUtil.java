/*
 * Hooks for app start-up. They install ReleaseTree logging at creation, and once constants load
 * they switch Firebase Analytics and Crashlytics on or off from flags in the constants. Missing
 * constants count as disabled.
 */
package com.prinorix;

import android.app.Application;

import com.prinorix.manager.configuration.Constants;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java8.util.Optional;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class AppUtil {

    private AppUtil() {
        // Prevent instantiation of utils class.
    }

    public static void onCreate(final Application application) {
        Timber.plant(new ReleaseTree());
    }

    public static void onConstantsLoaded(Application application, Optional<Constants> constants) {
        initFirebaseAnalytics(application, constants);
        initCrashlytics(constants);
    }

    private static void initCrashlytics(Optional<Constants> constants) {
        // An empty Optional gives false, so collection is explicitly turned off rather than left
        // at its default.
        boolean enabled = constants.map(Constants::isFabricEnabled).orElse(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    private static void initFirebaseAnalytics(Application application, Optional<Constants> constants) {
        boolean enabled = constants.map(Constants::isFirebaseAnalyticsEnabled).orElse(false);
        // When disabled, nothing is called here, so the analytics instance is not created by this
        // code.
        if (enabled) {
            FirebaseAnalytics.getInstance(application);
        }
    }

    /**
     * Returns the builder unchanged; no interceptors or settings are added.
     */
    public static OkHttpClient.Builder okHttpSetup(final OkHttpClient.Builder builder) {
        return builder;
    }

}
