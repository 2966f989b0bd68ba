/*
 * Content item with a link and an icon, both read-only, that reports the MARKUP type to visitors.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class Markup extends CODESContentObject {

    private String link;
    private String icon;

    @Override
    public ObjectType getType() {
        return ObjectType.MARKUP;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }
}
