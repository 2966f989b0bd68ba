/*
 * Single-method callback with no payload, so implementers must fetch the current state themselves.
 */
package com.prinorix.storage;

/**
 * Told that the user's downloads changed; it re-queries what it shows.
 */
public interface DownloadsListener {

    void onDownloadsUpdated();
}
