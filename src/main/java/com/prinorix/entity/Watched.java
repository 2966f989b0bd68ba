/*
 * Serializable holder for a watched-state string.
 */
package com.prinorix.entity;

import java.io.Serializable;

public class Watched implements Serializable {

    public static final String STATE_COMPLETED = "completed";

    private String state;

    public String getWatchedState() {
        return state;
    }

    public void setWatchedState(String state) {
        this.state = state;
    }

    /**
     * Null-safe and case-sensitive: only the exact value "completed" counts, and a null state
     * gives false.
     */
    public boolean isCompleted() {
        return STATE_COMPLETED.equals(state);
    }
}
