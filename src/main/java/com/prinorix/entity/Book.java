/*
 * Book content item carrying display dimensions, orientation, a version and a splash image URL,
 * with a toString that lists these together with inherited fields and a visitor hook for BOOK.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

public class Book extends CODESContentObject implements RecentlyViewedItem {

    /**
     * Evaluated during construction by calling getType, which returns a constant here, so the
     * field always holds the BOOK type name.
     */
    private final String type = getType().getTypename();

    public String url;
    public int height;
    public int width;
    public int orientation;
    public String version;

    @SerializedName("splash_url")
    public String splashURL;

    @Override
    public ObjectType getType() {
        return ObjectType.BOOK;
    }

    @Override
    public String toString() {
        // Calls getCategory and getThumbnailUrl, which can normalize and write back their fields,
        // and reads the id through super.getId.
        return "Book{" +
                "category='" + getCategory() + '\'' +
                ", description='" + getDescription() + '\'' +
                ", hasCues=" + hasCues() +
                ", height=" + height +
                ", width=" + width +
                ", id='" + super.getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", orientation=" + orientation +
                ", thumbnailUrl='" + getThumbnailUrl() + '\'' +
                ", type='" + type + '\'' +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                '}';
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

}
