/*
 * Response to a vote, with optional gamification data, the user record and a correct value.
 */
package com.prinorix.network.content;

import com.prinorix.entity.UserInfo;
import com.prinorix.entity.row.Gamification;

import java8.util.Optional;

public class VoteContent extends BaseContent {

    private Gamification gamification;

    private UserInfo user;

    private String correct;

    public Optional<Gamification> getGamification() {
        return Optional.ofNullable(gamification);
    }

    public UserInfo getUserInfo() {
        return user;
    }

    public String getCorrect() {
        // A missing value is replaced by "-1" on first read and stored, so later calls return the
        // same string.
        if (correct == null) {
            correct = "-1";
        }
        return correct;
    }
}
