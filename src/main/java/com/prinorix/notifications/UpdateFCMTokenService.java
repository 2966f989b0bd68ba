/*
 * Sends a new Firebase Cloud Messaging token to the server in a background job and stores it once
 * the server accepts it. start queues the token. onHandleWork compares it with the stored token
 * and, if they differ, registers it through the API client. On success, the client's callback
 * stores the token together with a fixed version number.
 */
package com.prinorix.notifications;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.utils.SharedPreffUtils;

import timber.log.Timber;

public class UpdateFCMTokenService extends JobIntentService {
    /**
     * JobIntentService needs the same job id for all work of this service.
     */
    private static final int JOB_ID = 1011;

    private static final String KEY_TOKEN = "fcm_token";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void start(Context context, String token) {
        Timber.d("Update fcm token %s", token);
        Intent intent = new Intent(context, UpdateFCMTokenService.class);
        intent.putExtra(KEY_TOKEN, token);
        enqueueWork(context, UpdateFCMTokenService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String extraToken = intent.getStringExtra(KEY_TOKEN);
        String oldToken = getToken();

        // Skips null or empty tokens and tokens already registered, so repeated calls with the
        // same value send nothing.
        if (!TextUtils.isEmpty(extraToken) && !extraToken.equals(oldToken)) {
            sendTokenToServer(extraToken);
        }
    }


    private String getToken() {
        String token = SharedPreffUtils.getFCMToken();

        if (token.isEmpty()) {
            Timber.d("FCM token not found.");
            return "";
        }
        // the stored token belongs to another app version code
        if (SharedPreffUtils.getAppVersion() != 13518) {
            // storeToken writes the same constant, so a token saved with any other number is
            // treated as absent and the new token is sent again.
            Timber.i("App version changed.");
            return "";
        }

        return token;
    }

    private void sendTokenToServer(String token) {
        String forceRegistration = SharedPreffUtils.getForcePushRegistration();
        // Without the graph or API client, nothing is sent or stored, so the next start retries.
        if (App.graph() != null && App.graph().apiClient() != null) {
            // The force flag is false only for a stored "0"; "1" or an empty value gives true.
            App.graph().apiClient().registerPushDevice(token, SharedPreffUtils.getParentEmailAddress(), TextUtils.isEmpty(forceRegistration) || !forceRegistration.equalsIgnoreCase("0"), container -> onPushRegistrationResult(container, token));
        }
    }

    private void onPushRegistrationResult(ResponseContainer<BooleanContent> response, String token) {
        try {
            // If getData throws DataRequestException, the error is logged and the token stays
            // unstored.
            boolean success = response.getData().getValue();
            if (success) {
                if (Common.DEBUG_API > 0) {
                    Timber.d("Google registration id: %s", token);
                }
                SharedPreffUtils.disableForcePushRegistration();

                storeToken(token);
            } else {
                Timber.e("push registration failed, the server didn't return success response");
            }
        } catch (DataRequestException error) {
            Timber.e(error);
        }
    }

    private void storeToken(String token) {
        SharedPreffUtils.setAppVersion(13518);
        SharedPreffUtils.setFCMToken(token);
    }

}
