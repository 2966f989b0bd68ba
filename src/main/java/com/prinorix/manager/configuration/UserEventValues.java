/*
 * Holds five strings read from the plist keys reaction, comment, repost, share_post and post.
 * There are no setters, so the values come only from whatever fills the annotated fields. A field
 * whose key was never filled stays null.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class UserEventValues extends BaseConfigEntity
{
    @PListField( "reaction" )   private String reaction;
    @PListField( "comment" )    private String comment;
    @PListField( "repost" )     private String repost;
    @PListField( "share_post" ) private String sharePost;
    @PListField( "post" )       private String post;

    public String getReaction() {

        return reaction;
    }

    public String getComment() {

        return comment;
    }

    public String getRepost() {

        return repost;
    }

    public String getSharePost() {

        return sharePost;
    }

    public String getPost() {

        return post;
    }
}
