/*
 * Image content item that can be visited and listed as a recently viewed item, and that carries
 * the URL of the original image.
 */
package com.prinorix.entity.social;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.utils.CodesObjectVisitor;

public class Image extends CODESContentObject implements RecentlyViewedItem{

    private final String type;
    private String originalImageUrl;

    public Image() {
        // Fixes the type field to the IMAGE type name once, at construction; the field has no
        // getter.
        this.type = getType().getTypename();
    }

    @Override
    public ObjectType getType() {
        return ObjectType.IMAGE;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    public void setOriginalImageUrl(String originalImageUrl) {
        this.originalImageUrl = originalImageUrl;
    }

}
