/*
 * Immutable event carrying one flag: true to show, false otherwise.
 */
package com.prinorix.event;

public class GlobalRadioButtonEvent {
    private final boolean isShow;

    public GlobalRadioButtonEvent(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
