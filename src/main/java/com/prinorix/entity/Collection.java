/*
 * Collection content item carrying a Media pair, raw group maps and a child count read from the
 * child_count string.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class Collection extends CODESContentObject {

    public Media media;
    @SerializedName("child_count")
    private String children;

    public ArrayList<HashMap<String, String>> groups;

    public Collection() {}

    @Override
    public ObjectType getType() {
        return ObjectType.COLLECTION;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public int getChildren() {
        // A null count gives 0; a non-numeric string throws NumberFormatException.
        return children != null ? Integer.valueOf(children) : 0;
    }

}
