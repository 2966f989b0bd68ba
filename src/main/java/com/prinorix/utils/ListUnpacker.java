/*
 * Reads a list one element at a time through a cursor that advances only when an element is
 * returned. Past the end, or for a null list, each call returns the default and does not move.
 */
package com.prinorix.utils;

import java.util.Collections;
import java.util.List;

import java8.util.function.Function;

public class ListUnpacker<T> {

    private final List<T> values;
    private final T defaultValue;
    private int index = 0;

    public ListUnpacker(List<T> values, T defaultValue) {
        this.values = values == null ? Collections.<T>emptyList() : values;
        this.defaultValue = defaultValue;
    }

    public ListUnpacker(List<T> values) {
        this(values, null);
    }

    public T nextValue(T defaultValue) {
        return values.size() > index ? values.get(index++) : defaultValue;
    }

    /**
     * The transform also runs on the default, so it must accept a null default.
     */
    public <R> R nextValue(T defaultValue, Function<T, R> transform) {
        return transform.apply(nextValue(defaultValue));
    }

    public <R> R nextValue(Function<T, R> transform) {
        return nextValue(defaultValue, transform);
    }

    public T nextValue() {
        return nextValue(defaultValue);
    }

}
