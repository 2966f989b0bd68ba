/*
 * Immutable event carrying a CODESObject that getParent returns to subscribers unchanged.
 */
package com.prinorix.event;

import com.prinorix.entity.CODESObject;

public class UpdateParentEvent {
    private final CODESObject parent;

    public UpdateParentEvent(CODESObject parent) {
        this.parent = parent;
    }

    public CODESObject getParent() {
        return parent;
    }
}
