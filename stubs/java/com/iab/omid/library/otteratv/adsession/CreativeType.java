// Stand-in for the OMSDK CreativeType values the app uses.
package com.iab.omid.library.otteratv.adsession;

public enum CreativeType {
    VIDEO
}
