/*
 * Stateless singleton java8 Function that converts a dp value to pixels through
 * Utils.convertDpToPixels; a null Integer fails on unboxing.
 */
package com.prinorix.ui;

import com.prinorix.utils.Utils;

import java8.util.function.Function;

public final class DpToPixelFunction implements Function<Integer, Object> {
    public static final DpToPixelFunction INSTANCE = new DpToPixelFunction();

    private DpToPixelFunction() {
    }

    @Override
    public final Object apply(Integer dp) {
        return Utils.convertDpToPixels(dp.intValue());
    }
}
