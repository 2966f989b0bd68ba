/*
 * Playlist content item with a total duration, raw group maps and a child count that arrives as a
 * string under child_count.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class CODESPlaylist extends CODESContentObject implements RecentlyViewedItem {

    private final String type = getType().getTypename();
    @SerializedName("child_count")
    private String children;
    private long totalDuration;

    public ArrayList<HashMap<String, String>> groups;

    public CODESPlaylist() {}

    @Override
    public ObjectType getType() {
        return ObjectType.PLAYLIST;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public int getChildren() {
        // Parses the string count, so "5" gives 5, null gives 0, and a non-numeric value throws
        // NumberFormatException.
        return children != null ? Integer.valueOf(children) : 0;
    }

}
