/*
 * Holds the next episode and the suggested content for a video; preprocess numbers the suggestions
 * by position.
 */
package com.prinorix.network.content;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.network.Preprocessable;

public class VideoSuggestionsContent extends BaseContent implements Preprocessable {

    private static final CODESContentObject[] EMPTY_CONTENT = new CODESContentObject[] {};

    private ObjectContainer<Video> next;

    private ObjectContainer<CODESContentObject> suggested;

    public Video getNextEpisode() {
        // Null when the next container is absent or its array is empty; the container's array must
        // be non-null.
        return next != null ? next.getFirst() : null;
    }

    public CODESContentObject[] getSuggestedContent() {
        return suggested != null ? suggested.getObjects() : EMPTY_CONTENT;
    }

    @Override
    public void preprocess() {
        CODESContentObject[] suggested = getSuggestedContent();
        // A container may exist with a null array, which this check covers; when the container is
        // absent, EMPTY_CONTENT makes the loop a no-op.
        if (suggested != null) {
            for (int i = 0; i < suggested.length; i++) {
                suggested[i].setContentIndex(i);
            }
        }
    }
}
