/*
 * Immutable pair of footer title and description; either may be null, since the constructor stores
 * whatever it is given.
 */
package com.prinorix.event.tv;

public class UpdateAssetsFooterEvent {

    private final String title;
    private final String description;

    public UpdateAssetsFooterEvent(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
