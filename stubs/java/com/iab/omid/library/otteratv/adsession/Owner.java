// Stand-in for the OMSDK Owner values the app uses.
package com.iab.omid.library.otteratv.adsession;

public enum Owner {
    /**
     * OMSDK also has JAVASCRIPT and NONE.
     */
    NATIVE
}
