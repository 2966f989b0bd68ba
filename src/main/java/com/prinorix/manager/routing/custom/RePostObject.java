/*
 * Carries a single Post as a RoutingManager.CustomObject for routing. The post is fixed at
 * construction and read back through getPost.
 */
package com.prinorix.manager.routing.custom;

import androidx.annotation.NonNull;

import com.prinorix.entity.social.Post;
import com.prinorix.manager.routing.RoutingManager;

public class RePostObject implements RoutingManager.CustomObject {

    //-----------//
    // Variables //
    //-----------//
    private Post post = null;

    //------------------------//
    // Constructor and Set up //
    //------------------------//

    public RePostObject(@NonNull Post post) {
        // No setter exists, so the reference stays the same for the object's lifetime.
        this.post = post;
    }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    public Post getPost() {
        return this.post;
    }

}
