/*
 * A single poll choice whose nullable fields are read through getters that substitute defaults.
 * Callers get no nulls for mode, count, total or correctness.
 */
package com.prinorix.entity.cues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;

public class PollChoice extends CODESContentObject {

    @Nullable private String pollMode;

    @Nullable private String link;
    @Nullable private String highlightedText;
    @Nullable private Integer count;
    @Nullable private Integer total;
    @Nullable private Boolean correctOption;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_POLL_CHOICE;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Falls back to Poll.Mode.EMPTY, so comparisons against the Poll.Mode constants never see
     * null.
     */
    @NonNull
    public String getPollMode() {
        return pollMode != null ? pollMode : Poll.Mode.EMPTY;
    }

    @Nullable
    public String getLink() {
        return link;
    }

    @Nullable
    public String getHighlightedText() {
        return highlightedText;
    }

    /**
     * Count and total both default to 0 when absent.
     */
    public int getCount() {
        return count != null ? count : 0;
    }

    public int getTotal() {
        return total != null ? total : 0;
    }

    public boolean getCorrectOption() {
        return correctOption != null ? correctOption :false;
    }
}
