/*
 * Holds a user's gamification data: points and rank as strings, a Level, and a state string that
 * by convention is one of the State constants or null. The isState and lockedState methods compare
 * the stored state against those constants, so callers never compare the raw strings themselves.
 */
package com.prinorix.entity.row;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Gamification implements Serializable {
    /**
     * With SOURCE retention the annotation is dropped after compiling, so it serves only as a
     * holder for the constant strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        String NEW = "new",
                FAILED = "failed",
                COMPLETED = "completed";
    }


    private String points;

    private Level level;
    private String rank;


    /**
     * One of {@link State#NEW}, {@link State#FAILED} or {@link State#COMPLETED}, or null.
     */
    private String state;

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public Level getLevel() {
        return level;
    }

    public String getRank() {
        return rank;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isState(String testState) {
        // False when testState is null, so isState(null) is false even when the stored state is
        // also null.
        return testState != null && testState.equals(getState());
    }

    public boolean lockedState() {
        // True only for failed or completed; a new or null state returns false.
        return State.FAILED.equals(state) || State.COMPLETED.equals(state);
    }
}
