/*
 * Event telling subscribers that a playlist changed; each event type fixes whether the UI must
 * refresh, and subscribers see only that flag.
 */
package com.prinorix.event;

public class PlaylistUpdatedEvent {
    public enum PlaylistEventType {
        /**
         * Creation and element deletion require a refresh; adding an element does not.
         */
        PLAYLIST_CREATED(true),
        PLAYLIST_ELEMENT_DELETED(true),
        PLAYLIST_ELEMENT_ADDED(false);

        private final boolean requiresUiRefresh;

        PlaylistEventType(boolean requiresUiRefresh) {
            this.requiresUiRefresh = requiresUiRefresh;
        }

        boolean uiRefreshRequired() {
            return requiresUiRefresh;
        }
    }

    private final PlaylistEventType eventType;

    /**
     * A null type makes uiRefreshRequired throw NullPointerException.
     */
    public PlaylistUpdatedEvent(PlaylistEventType eventType) {
        this.eventType = eventType;
    }

    public boolean uiRefreshRequired() {
        return eventType.uiRefreshRequired();
    }
}
