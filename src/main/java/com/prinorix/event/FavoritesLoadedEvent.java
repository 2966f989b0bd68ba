/*
 * Turns a list of favorite ids into a set for subscribers.
 */
package com.prinorix.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesLoadedEvent {
    private final Set<String> favoriteIds = new HashSet<>();

    public FavoritesLoadedEvent(List<String> favoriteIds) {
        // Copying into a HashSet collapses duplicates and drops order; a null list throws
        // NullPointerException.
        this.favoriteIds.addAll(favoriteIds);
    }

    /**
     * Returns the internal mutable set, not a copy.
     */
    public Set<String> getFavoriteIds() {
        return favoriteIds;
    }
}
