/*
 * Holds the fixed version number 2, readable directly or through getVersion.
 */
package com.draratro.nfx.largescreen;

public class Version {
    public static final int VERSION = 2;

    public static int getVersion() {
        return VERSION;
    }
}
