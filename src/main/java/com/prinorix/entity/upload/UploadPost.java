/*
 * Immutable bundle of what a new post needs: body text, post type, a reposted Post, a category, a
 * link and media attachments. Every field is final and set once in the constructor, and the
 * getters return the fields unchanged.
 */
package com.prinorix.entity.upload;

import com.prinorix.entity.gallery.MediaItem;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;

import java.io.Serializable;
import java.util.List;

public class UploadPost implements Serializable{
    private final String body;
    private final String postType;
    private final Post repostItem;
    private final CODESCategory category;
    private final Link link;
    private final List<MediaItem> attachments;

    public UploadPost(String body, String postType, Post repostItem, CODESCategory category, Link link, List<MediaItem> attachments) {
        // Stores each argument as given without checks, so any may be null. The attachments list
        // is kept by reference, so later changes to the caller's list show through getAttachments.
        this.body = body;
        this.postType = postType;
        this.repostItem = repostItem;
        this.category = category;
        this.link = link;
        this.attachments = attachments;
    }

    public String getBody() {
        return body;
    }

    public String getPostType() {
        return postType;
    }

    public Post getRepostItem() {
        return repostItem;
    }

    public CODESCategory getCategory() {
        return category;
    }

    public Link getLink() {
        return link;
    }

    public List<MediaItem> getAttachments() {
        return attachments;
    }
}
