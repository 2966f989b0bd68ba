/*
 * Represents a news content item with a link and a media attachment, reporting itself as NEWS and
 * dispatching to the visitor's News overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class News extends CODESContentObject {

    private String link;
    private Media media;
    /**
     * Initialized during construction from the overridden getType(), which returns a constant, so
     * each instance stores "news".
     */
    protected String type = getType().getTypename();

    @Override
    public ObjectType getType() {
        return ObjectType.NEWS;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public String getLink() {
        return link;
    }

    public Media getMedia() {
        return media;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
