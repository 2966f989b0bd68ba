/*
 * Routing payload that only carries a title and a text. Both are fixed at construction, since
 * there are no setters, and the constructor at once overwrites the null field initialisers.
 */
package com.prinorix.manager.routing.custom;

import com.prinorix.manager.routing.RoutingManager;

/**
 * Carries a title and a text with spannable tokens, shown on their own screen when routed.
 */
public class SpannableObject implements RoutingManager.CustomObject {

    //-----------//
    // Variables //
    //-----------//
    private String title = null;
    private String text = null;

    //------------------------//
    // Constructor and Set up //
    //------------------------//

    public SpannableObject(String title, String text) {
        this.title = title;
        this.text = text;
    }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }
}
