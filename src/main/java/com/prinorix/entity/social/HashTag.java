/*
 * Hashtag social object whose child count is read from the JSON "child_count" key and which
 * reports itself to visitors as a hashtag.
 */
package com.prinorix.entity.social;

import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

public class HashTag extends CODESSocialObject {

    @SerializedName("child_count")
    private String children;

    @Override
    public ObjectType getType() {
        return ObjectType.HASHTAG;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public String getChildren() {
        // Returns "0" rather than null when no count was set.
        return children == null? "0" : children;
    }

    public void setChildren(String children) {
        this.children = children;
    }
}
