/*
 * Adds the device's mdn to register requests, but only when the configured network partner is
 * uscellular. The constructor hands the register action to the base class and fetches the
 * telephony service from the application instance.
 */
package com.prinorix.network.request.modifier;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.device.DeviceId;
import com.prinorix.network.request.BaseRequestModifier;
import com.prinorix.network.request.RequestPrototype;

public class UsCellularRegistrationRequestModifier extends BaseRequestModifier {
    private static final String PARTNER_US_CELLULAR = "uscellular";

    private final TelephonyManager telephonyManager;

    public UsCellularRegistrationRequestModifier() {
        super("register");
        telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void modifyRequest(RequestPrototype prototype) {
        // The comparison ignores case, so USCellular also matches.
        if (PARTNER_US_CELLULAR.equalsIgnoreCase(App.graph().configurationManager().getConfig().getNetwork().getPartner())) {
            String mdn = DeviceId.getMdn();
            // A null or empty mdn leaves the request unchanged.
            if(!TextUtils.isEmpty(mdn)) {
                prototype.putParameterIfNotNull("mdn", mdn);
            }
        }
    }

}
