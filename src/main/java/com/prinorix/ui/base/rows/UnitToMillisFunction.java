package com.prinorix.ui.base.rows;

import java.util.concurrent.TimeUnit;

import java8.util.function.Function;

/* Converts an Integer amount in the given unit to milliseconds. */
public final class UnitToMillisFunction implements Function {
    public final TimeUnit unit;

    public UnitToMillisFunction(TimeUnit unit) {
        this.unit = unit;
    }

    @Override
    public final Object apply(Object value) {
        // The value must be an Integer; anything else throws ClassCastException, and null throws
        // NullPointerException. Example: 3 with SECONDS gives 3000.
        return this.unit.toMillis(((Integer) value).intValue());
    }
}
