/*
 * Raw Function that converts an Integer count in the given TimeUnit into a Long of milliseconds;
 * non-Integer input throws ClassCastException.
 */
package com.prinorix.manager;

import java.util.concurrent.TimeUnit;

import java8.util.function.Function;

public final class TimeUnitMillisFunction implements Function {
    public final TimeUnit timeUnit;

    public TimeUnitMillisFunction(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public final Object apply(Object obj) {
        return Long.valueOf(this.timeUnit.toMillis(((Integer) obj).intValue()));
    }
}
