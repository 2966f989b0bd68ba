/*
 * Wraps one boolean result built in code; the inherited messages list stays null for these
 * instances.
 */
package com.prinorix.network.content;

public final class BooleanContent extends BaseContent {

    private final boolean value;

    public BooleanContent(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

}
