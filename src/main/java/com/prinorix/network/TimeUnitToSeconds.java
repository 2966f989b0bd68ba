package com.prinorix.network;

import java.util.concurrent.TimeUnit;

import java8.util.function.Function;

/**
 * converts an integer amount of the given unit to seconds
 */
public final class TimeUnitToSeconds implements Function {
    public final TimeUnit unit;

    public TimeUnitToSeconds(TimeUnit unit) {
        this.unit = unit;
    }

    @Override
    public final Object apply(Object t) {
        // For example, with MINUTES an input of 3 gives 180.
        return Long.valueOf(this.unit.toSeconds((long) ((Integer) t).intValue()));
    }
}
