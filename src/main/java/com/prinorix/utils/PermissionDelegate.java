/*
 * Runs a callback once a set of Android runtime permissions is held, requesting only those still
 * missing. When a request is needed, checkPermissions stores the request code and both callbacks.
 * The Activity must forward its permission results to onRequestPermissionsResult, where a matching
 * code runs one callback and clears the stored state. Only one request can be pending, because a
 * new request overwrites the stored callbacks.
 */
package com.prinorix.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java8.util.stream.IntStreams;
import java8.util.stream.RefStreams;

import timber.log.Timber;

public class PermissionDelegate {

    private int code;
    private Runnable successCallback;
    private Runnable cancelCallback;

    public PermissionDelegate() {
        this.code = -1;
        this.successCallback = null;
        this.cancelCallback = null;
    }

    /**
     * If every permission is already granted, successCallback runs at once on the calling thread
     * and nothing is stored. For example, asking for CAMERA and RECORD_AUDIO with only CAMERA
     * granted shows the system dialog for RECORD_AUDIO alone.
     */
    public void checkPermissions(final android.app.Activity activity, final Runnable successCallback, final Runnable cancelCallback, final int code, @NonNull final String... permissions) {
        final String[] missingPermissions = RefStreams.of(permissions).filter(permission -> !isGranted(activity, permission)).toArray(String[]::new);
        if(missingPermissions.length > 0) {
            this.code = code;
            this.successCallback = successCallback;
            this.cancelCallback = cancelCallback;
            ActivityCompat.requestPermissions(activity, missingPermissions, code);
        } else {
            successCallback.run();
        }
    }

    public void onRequestPermissionsResult(int code, String[] strings, int[] grantResults) {
        // Results that carry other codes are ignored, so other requests made by the same Activity
        // pass through untouched.
        if(code == this.code) {
            checkPermissionResults(grantResults, successCallback, cancelCallback);
            reset();
        }
    }

    private void checkPermissionResults(@NonNull int[] grantResults, Runnable successCallback, Runnable cancelCallback) {
        // An empty grantResults array means the request was interrupted, so it runs cancelCallback.
        final long failedRes = IntStreams.of(grantResults).filter(result -> result == android.content.pm.PackageManager.PERMISSION_DENIED).count();
        // Success needs at least one result and no PERMISSION_DENIED entry, so a single denial
        // among several grants runs cancelCallback.
        if (grantResults.length > 0 && failedRes == 0) {
            Timber.d("Permissions granted");
            successCallback.run();
        } else {
            Timber.w("Permissions denied");
            cancelCallback.run();
        }
    }

    private static boolean isGranted(Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public void reset() {
        this.code = -1;
        this.successCallback = null;
        cancelCallback = null;
    }
}
