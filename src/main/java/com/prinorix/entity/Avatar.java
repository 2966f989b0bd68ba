/*
 * Avatar content item whose id lives in its own avatarId field in front of the base id, built
 * directly from an id, name, thumbnail URL and category.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class Avatar extends CODESContentObject {

    private String avatarName;
    private String avatarId;

    public Avatar(final String id,
                  final String name, final String thumbnailUrl,
                  final String category) {
        this.avatarId = id;
        super.setThumbnailUrl(thumbnailUrl);
        super.setCategory(category);
        this.avatarName = name;
    }

    @Override
    public String getId() {
        // A null avatarId falls back to the base id; setId writes only avatarId, so the base id is
        // never changed through this class.
        return avatarId == null ? super.getId() : avatarId;
    }

    @Override
    public void setId(final String id) {
        this.avatarId = id;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.AVATAR;
    }

    public String getAvatarName() {
        return this.avatarName;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
