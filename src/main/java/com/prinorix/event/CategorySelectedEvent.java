/*
 * Immutable event carrying the chosen CODESCategory; subscribers may read it through the public
 * field or the getter.
 */
package com.prinorix.event;

import com.prinorix.entity.social.CODESCategory;

public class CategorySelectedEvent {
    public final CODESCategory category;

    public CategorySelectedEvent(CODESCategory category) {
        this.category = category;
    }

    public CODESCategory getCategory() {
        return category;
    }
}
