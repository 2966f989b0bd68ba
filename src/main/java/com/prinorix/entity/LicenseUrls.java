/*
 * Holds one license URL per scheme named by its field, widevine, playready and fps, as read-only
 * strings.
 */
package com.prinorix.entity;

import java.io.Serializable;

public class LicenseUrls implements Serializable {

    private String widevine;
    private String playready;
    private String fps;

    public String getWidevine() {
        return widevine;
    }

    public String getPlayready() {
        return playready;
    }

    public String getFps() {
        return fps;
    }
}
