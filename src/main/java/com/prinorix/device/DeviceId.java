/*
 * Supplies device identifiers: getDeviceId prefers an override from DebugSettings and otherwise
 * reads the platform ANDROID_ID, while getMdn reads the line-one phone number from
 * TelephonyManager and turns a missing value into DEFAULT_MDN.
 */
package com.prinorix.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.settings.DebugSettings;

public final class DeviceId {

    private static final String DEFAULT_MDN = "";
    /**
     * Compared case-insensitively, so a line number reported as the text null, NULL or Null counts
     * as missing, just like a null or empty one.
     */
    private static final String NULL_MDN = "null";

    private DeviceId() {
    }

    public static String getDeviceId() {
        final String deviceId = DebugSettings.get().getDeviceId();

        if (deviceId != null) {
            return deviceId;
        }

        return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMdn() {
        String mdn = DEFAULT_MDN;
        final TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            mdn = telephonyManager.getLine1Number();
            if (TextUtils.isEmpty(mdn) || mdn.equalsIgnoreCase(NULL_MDN)) {
                mdn = DEFAULT_MDN;
            }
        }
        return mdn;
    }
}
