/*
 * Holds a reaction's count and enabled flag as strings, read from the JSON "count" and "enabled"
 * keys. Its int and boolean accessors convert values in both directions, writing the flag as "1"
 * or "0".
 */
package com.prinorix.entity.social;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Reaction implements Serializable {
    @SerializedName("count")
    private String reactionsCount;
    @SerializedName("enabled")
    private String reactionEnabled;

    private String id;

    public Reaction(){
    }

    public Reaction(int reactionsCount, boolean reactionEnabled) {
        this.reactionsCount = String.valueOf(reactionsCount);
        this.reactionEnabled = reactionEnabled ? "1" : "0";
    }

    public int getReactionsCount() {
        // Empty, null or non-digit text, including a negative such as "-3", reads as 0.
        return !TextUtils.isEmpty(reactionsCount) && TextUtils.isDigitsOnly(reactionsCount) ? Integer.parseInt(reactionsCount) : 0;
    }

    public void setReactionsCount(int reactionsCount) {
        this.reactionsCount = String.valueOf(reactionsCount);
    }

    public boolean isReactionEnabled() {
        // Only the exact string "1" counts as enabled, so "true" or null is false.
        return "1".equals(reactionEnabled);
    }

    public void setReactionEnabled(boolean reactionEnabled) {
        this.reactionEnabled = reactionEnabled ? "1" : "0";
    }

    public String getId() {
        return id;
    }

}
