// Stand-in for the OMSDK integration partner: a name and a version.
package com.iab.omid.library.otteratv.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Unlike OMSDK, accepts a null or empty name and version.
     */
    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
