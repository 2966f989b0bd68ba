/*
 * Link content item that can be visited and listed as a recently viewed item, and that carries the
 * target URL.
 */
package com.prinorix.entity.social;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.utils.CodesObjectVisitor;

public class Link extends CODESContentObject implements RecentlyViewedItem{

    private final String type;
    private String linkUrl;

    public Link() {
        // Fixes the type field to the LINK type name once, at construction; the field has no
        // getter.
        this.type = getType().getTypename();
    }

    @Override
    public ObjectType getType() {
        return ObjectType.LINK;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
