/*
 * A post is a comment with a Social block of counts and reactions, plus a helper that sizes its
 * image.
 */
package com.prinorix.entity.social;

import android.view.ViewGroup;

import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;

public class Post extends Comment {

    private Social social;

    @Override
    public ObjectType getType() {
        return ObjectType.POST;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public Social getSocial() {
        // Creates an empty Social on first access and keeps it, so callers never get null.
        if (social == null) {
            social = new Social();
        }
        return social;
    }

    public int getImageHeight(final int width) {
        // Height is the width divided by the first package's thumbnail aspect ratio, truncated, so
        // width 1080 at ratio 1.5 gives 720; with no packages it returns WRAP_CONTENT.
        return getPackages().isEmpty() ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) (width / getPackages().get(0).getThumbnailFormat().getAspectRatio());
    }

}
