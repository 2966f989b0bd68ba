/*
 * Extends AbstractText with a mask string read from the plist key "mask" and returned unchanged.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public class Progress extends AbstractText {

    @PListField("mask")
    private String mask;

    public String getMask() {
        return mask;
    }
}
