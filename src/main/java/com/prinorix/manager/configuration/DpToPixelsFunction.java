/*
 * Wraps Utils.convertDpToPixels as a java8 Function, so a DP-to-pixel conversion can be passed
 * wherever a Function of Integer to Integer is expected.
 */
package com.prinorix.manager.configuration;

import com.prinorix.utils.Utils;

import java8.util.function.Function;

/**
 * Converts DP value to pixel value.
 */
public final class DpToPixelsFunction implements Function< Integer, Integer > {

    public static final DpToPixelsFunction INSTANCE = new DpToPixelsFunction();

    /**
     * The private constructor makes INSTANCE the only instance.
     */
    private DpToPixelsFunction(){ }
    @Override
    public Integer apply( final Integer value ) {

        return Utils.convertDpToPixels( value );
    }
}
