/*
 * Immutable event carrying a phone state as a raw string, passed through unchanged.
 */
package com.prinorix.event;

public class PhoneStateEvent {
    private final String phoneState;

    public PhoneStateEvent(String phoneState) {
        this.phoneState = phoneState;
    }

    public String getPhoneState() {
        return phoneState;
    }
}
