/*
 * Serializable pair of display text and a link, exposed through getters only.
 */
package com.prinorix.entity;

import java.io.Serializable;

public class InlineAction implements Serializable {

    private String text;
    private String link;

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
