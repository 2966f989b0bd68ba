package com.prinorix.entity.cues.additional;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.cues.Poll;
import com.prinorix.entity.cues.PollChoice;

import java.io.Serializable;

/**
 * Poll submission object.<br/>
 * Packs a Poll and it's submission info as a Serializable object.
 */
public class PollSubmission implements Serializable
{
    private final Poll poll;
    private final PollChoice pollChoice;
    private final CODESContentObject contentObject;

    /**
     * Every field is final, and none is checked for null.
     */
    public PollSubmission(Poll poll, PollChoice pollChoice, CODESContentObject contentObject)
    {
        this.poll = poll;
        this.pollChoice = pollChoice;
        this.contentObject = contentObject;
    }

    /**
     * Get the poll for this submission
     */
    public Poll getPoll()
    {
        return poll;
    }

    /**
     * Get the choice for this submission
     */
    public PollChoice getPollChoice()
    {
        return pollChoice;
    }

    /**
     * Get the context for this submission. The content for which this poll was submitted upon.
     */
    public CODESContentObject getContentObject()
    {
        return contentObject;
    }
}
