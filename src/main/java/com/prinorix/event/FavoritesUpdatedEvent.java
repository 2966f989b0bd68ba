/*
 * Immutable event naming the single favorites item id that changed; no add or remove flag is
 * carried.
 */
package com.prinorix.event;

public class FavoritesUpdatedEvent {
    private final String favoritesItemId;

    public FavoritesUpdatedEvent(String favoritesItemId) {
        this.favoritesItemId = favoritesItemId;
    }

    public String getFavoritesItemId() {
        return favoritesItemId;
    }
}
