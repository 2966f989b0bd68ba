/*
 * Immutable event reporting a content object together with a flag saying whether it was added.
 */
package com.prinorix.event;

import com.prinorix.entity.CODESContentObject;

public class ContentChangedEvent {

    private final CODESContentObject contentObject;
    private final boolean isAdded;

    /**
     * The boolean comes before the object here, unlike the field order; getItemObject returns that
     * same object.
     */
    public ContentChangedEvent(boolean isAdded, CODESContentObject contentObject) {
        this.contentObject = contentObject;
        this.isAdded = isAdded;
    }

    public CODESContentObject getItemObject() {
        return contentObject;
    }

    public boolean isAdded() {
        return isAdded;
    }
}
