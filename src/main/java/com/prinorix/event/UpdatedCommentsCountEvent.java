/*
 * Immutable event naming a post id and a flag; when isIncrementCount is true, subscribers raise
 * that post's comment count.
 */
package com.prinorix.event;

public class UpdatedCommentsCountEvent {

    private final String postId;
    private final boolean increment;

    public UpdatedCommentsCountEvent(String postId, boolean increment) {
        this.postId = postId;
        this.increment = increment;
    }

    public String getPostId() {
        return postId;
    }

    public boolean isIncrementCount() {
        return increment;
    }
}
