/*
 * Cue subclass whose link comes from the JSON key loop_to and whose seek time is moved 40 ms
 * earlier.
 */
package com.prinorix.entity.cues;

import androidx.annotation.NonNull;

import com.prinorix.entity.ObjectType;
import com.google.gson.annotations.SerializedName;

public class Loop extends Cue {
    /**
     * Shadows Cue.link. Cue.setLink writes the parent's field, which getLink here does not read.
     */
    @SerializedName("loop_to")
    protected String link;

    @Override
    public String getLink() {
        return link;
    }

    @NonNull
    @Override
    public ObjectType getType() {
        return super.getType();
    }

    @Override
    public long getSeekMillis() {
        long seekMillis = super.getSeekMillis();
        // Example: seek "2" gives 2000, returned as 1960; 0 stays 0.
        return seekMillis > 0? seekMillis - 40 : seekMillis;
    }
}
