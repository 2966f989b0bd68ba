/*
 * Game content item whose url, size and orientation are kept as public strings, reporting the GAME
 * type to visitors.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class Game extends CODESContentObject implements RecentlyViewedItem {
    public static final String KEY_CATEGORY = "category";

    /**
     * Set at construction from getType, so it holds the GAME type name.
     */
    private final String type = getType().getTypename();

    public String url;
    public String width;
    public String height;
    public String orientation;

    @Override
    public ObjectType getType() {
        return ObjectType.GAME;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
