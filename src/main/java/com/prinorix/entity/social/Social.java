/*
 * Social block of a post, holding comment and share counts as strings, a reaction list and
 * optional interaction settings.
 */
package com.prinorix.entity.social;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public class Social implements Serializable {

    private String numComments;
    private String numShares;
    private List<Reaction> reactions;
    private Interactions interactions;

    public Social() {}

    public List<Reaction> getReactions() {
        // Returns an immutable empty list when unset, so callers must not add to that result.
        return reactions == null ? Collections.emptyList() : reactions;
    }

    public void setReactions(List<Reaction> reactions) {
        this.reactions = reactions;
    }

    public String getNumComments() {
        return numComments;
    }

    public void updateNumComments(boolean increment){
        // Changes the count only when it is stored as plain digits, so "4" becomes "5" or "3".
        // Null, empty or non-digit text is left as is. Decrementing "0" gives "-1", which later
        // calls then skip as non-digit.
        if(!TextUtils.isEmpty(numComments) && TextUtils.isDigitsOnly(numComments)){
            int count = Integer.parseInt(numComments);
            if(increment)count++;
            else --count;
            setNumComments(String.valueOf(count));
        }
    }

    public void setNumComments(String numComments) {
        this.numComments = numComments;
    }

    public String getNumShares() {
        return numShares;
    }

    public void setNumShares(String numShares) {
        this.numShares = numShares;
    }

    public Optional<Interactions> getInteractions() {
        // Returns an empty Optional when no interactions were set.
        return Optional.ofNullable(interactions);
    }
}
