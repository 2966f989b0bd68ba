// Stand-in for the OMSDK ImpressionType values the app uses.
package com.iab.omid.library.otteratv.adsession;

public enum ImpressionType {
    BEGIN_TO_RENDER
}
