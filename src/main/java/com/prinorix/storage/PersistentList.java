/*
 * Stored by name, so renaming a constant stops existing rows from matching it.
 */
package com.prinorix.storage;

/**
 * The locally stored lists of content objects; ORMLite keeps the name in the list type column.
 */
public enum PersistentList {
    FAVORITES,
    PLAYLISTS,
    RECENTS
}
