package com.draratro.nfx.largescreen;

public class Version {
    /**
     * Keep getVersion() returning the same value as this constant.
     */
    public static final int VERSION = 2;

    public static int getVersion() {
        return 2;
    }
}
