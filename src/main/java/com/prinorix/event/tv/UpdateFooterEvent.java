/*
 * Immutable event carrying a content object for the footer and a flag saying whether it is in a
 * favorites context.
 */
package com.prinorix.event.tv;

import com.prinorix.entity.CODESContentObject;

public class UpdateFooterEvent {

    private final CODESContentObject object;
    private final boolean isFavorites;

    /**
     * The one-argument form is the same as passing false for isFavorites.
     */
    public UpdateFooterEvent(CODESContentObject object) {
        this.object = object;
        this.isFavorites = false;
    }

    public UpdateFooterEvent(CODESContentObject object, boolean isFavorites) {
        this.object = object;
        this.isFavorites = isFavorites;
    }

    public CODESContentObject getObject() {
        return object;
    }

    public boolean isFavorites() {
        return isFavorites;
    }
}
