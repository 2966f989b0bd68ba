/*
 * Broadcast receiver that reads the telephony state extra from each intent, logs it, and posts it
 * as a PhoneStateEvent on the default EventBus.
 */
package com.prinorix.network.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.prinorix.event.PhoneStateEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Notifies the EventBus about phone state changes if received from OS
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Timber.d("Phone state changed: %s", state);
        // Intents without the extra are logged as null but not posted, so subscribers never get a
        // null state from here.
        if (state != null) {
            EventBus.getDefault().post(new PhoneStateEvent(state));
        }
    }
}
