/*
 * Notification social object whose subjects are a list of content objects read from the JSON
 * "subject" key.
 */
package com.prinorix.entity.social;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Notification extends CODESSocialObject {

    @SerializedName("subject")
    private List<CODESContentObject> subjects;

    @Override
    public ObjectType getType() {
        return ObjectType.NOTIFICATION;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public List<CODESContentObject> getSubjects() {
        // Returns a fresh empty list when none was set, so adding to that result leaves the
        // notification unchanged; a set list is returned as the same instance.
        return subjects == null? new ArrayList<>() : subjects;
    }

    public void setSubjects(List<CODESContentObject> subjects) {
        this.subjects = subjects;
    }
}
