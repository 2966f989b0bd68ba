/*
 * Immutable; the finished item is stored as passed, with no null check.
 */
package com.prinorix.storage;

/**
 * Posted on the EventBus when a download finished.
 */
public class DownloadCompletedEvent {

    private final StoredContent episode;

    public DownloadCompletedEvent(StoredContent episode) {
        this.episode = episode;
    }

    public StoredContent getEpisode() {
        return episode;
    }
}
