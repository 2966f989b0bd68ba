package com.prinorix.entity.social;

import java.io.Serializable;

/**
 * This is a list of interactions that a social object can utilize. It tells you which ones are
 * currently enabled on the social object content.
 */

public class Interactions implements Serializable {

    public static class InteractionItem implements Serializable {
        private Boolean display;

        /**
         * A null display flag counts as off.
         */
        public boolean getDisplay() {
            return display == null ? false : display;
        }
    }


    private InteractionItem reaction;
    private InteractionItem share;
    private InteractionItem comment;
    private InteractionItem bookmark;

    /**
     * Each interaction is shown only when its item is present and its display flag is set to true.
     */
    public boolean reactionEnabled(){
        return reaction != null && reaction.getDisplay();
    }

    public boolean shareEnabled(){
        return share != null && share.getDisplay();
    }

    public boolean commentsEnabled(){
        return comment != null && comment.getDisplay();
    }

    public boolean bookmarksEnabled(){
        return bookmark != null && bookmark.getDisplay();
    }

}
