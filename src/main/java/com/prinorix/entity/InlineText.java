/*
 * Serializable heading and details text with a nested InlineAction, exposed through getters only.
 */
package com.prinorix.entity;

import java.io.Serializable;

public class InlineText implements Serializable {

    private String heading;
    private String details;
    private InlineAction action;

    public String getHeading() {
        return heading;
    }

    public String getDetails() {
        return details;
    }

    public InlineAction getAction() {
        return action;
    }
}
