/*
 * Immutable event carrying the selected PollChoice, handed to subscribers unchanged.
 */
package com.prinorix.event;

import com.prinorix.entity.cues.PollChoice;

public class PollChoiceSelectedEvent {
    private final PollChoice pollChoice;

    public PollChoiceSelectedEvent(PollChoice pollChoice) {
        this.pollChoice = pollChoice;
    }

    public PollChoice getPollChoice() {
        return pollChoice;
    }
}
