/*
 * Wraps the authentication type string from the plist key type. isTypeDevice reports whether it
 * equals "device" exactly, case-sensitively, and is false for null.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class Authentication extends BaseConfigEntity {

    private static final String STANDARD = "standard";
    private static final String TYPE_DEVICE = "device";

    @PListField("type")
    private String type;

    public String getType() {
        return type;
    }

    public boolean isTypeDevice() {
        return TYPE_DEVICE.equals(getType());
    }
}
