/*
 * VastPackage is a VAST package holding a service name and the VAST document URL, alongside the
 * inherited pingback key.
 */
package com.prinorix.entity.cues.ad;

public class VastPackage extends AdPackage {

    private String service;
    private String vastUrl;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getVastUrl() {
        return vastUrl;
    }

    public void setVastUrl(String vastUrl) {
        this.vastUrl = vastUrl;
    }

}
