/*
 * Poll content object with a nullable type, prompt, state, mode and premium flag, plus constant
 * strings for each kind of value. isType, isMode and isState compare a given constant with the
 * stored value. The StringDef annotations limit callers to those constants at compile time.
 */
package com.prinorix.entity.cues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Poll extends CODESContentObject {

    @StringDef({Type.MOST_POPULAR, Type.CORRECT_ANSWER})
    @Retention(RetentionPolicy.SOURCE)
    @interface PollType {}

    @StringDef({Mode.CHOICES, Mode.RESULTS, Mode.EMPTY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PollMode {}

    @StringDef({State.COMPLETED, State.INCOMPLETE, State.FAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PollState {}

    /**
     * Holds constants only, and the private constructor keeps it from being created elsewhere.
     */
    public final class Type {
        public static final String MOST_POPULAR = "most_popular";
        public static final String CORRECT_ANSWER = "correct_answer";

        private Type() {}
    }

    public final class Mode {
        public static final String EMPTY = "";
        public static final String CHOICES = "choices";
        public static final String RESULTS = "results";

        private Mode() {}
    }

    public final class State {
        public static final String COMPLETED = "completed";
        public static final String INCOMPLETE = "incomplete";
        public static final String FAILED = "failed";

        private State() {}
    }

    @Nullable private String pollType;
    @Nullable private String prompt;
    @Nullable private String pollState;
    @Nullable private String pollMode;
    @Nullable private Boolean requirePremium;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_POLL;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Nullable
    public String getPollType() {
        return pollType;
    }

    /**
     * False when the argument is null, even if the stored type is also null. Otherwise the match
     * is exact and case-sensitive.
     */
    public boolean isType(@PollType @Nullable String pollType) {
        return pollType != null && pollType.equals(getPollType());
    }

    @Nullable
    public String getPrompt() {
        return prompt;
    }

    @Nullable
    public String getPollMode() {
        return pollMode;
    }

    /**
     * A null argument never matches, as in isType.
     */
    public boolean isMode(@PollMode @Nullable String pollMode) {
        return pollMode != null && pollMode.equals(getPollMode());
    }

    @Nullable
    public String getPollState() {
        return pollState;
    }

    public boolean isState(@PollState @Nullable String pollState) {
        return pollState != null && pollState.equals(getPollState());
    }

    /**
     * A missing flag counts as false, so only an explicit true requires premium.
     */
    public boolean requirePremium() {
        return null != requirePremium && requirePremium;
    }
}
