/*
 * Content object holding a request URL and a RequestDefinition, both nullable. It has no setters,
 * so the fields are only read through the getters. accept hands it to the visitor's CueRequest
 * overload.
 */
package com.prinorix.entity.cues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;

public class CueRequest extends CODESContentObject {

    private String url;
    private RequestDefinition definition;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_REQUEST;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public RequestDefinition getDefinition() {
        return definition;
    }
}
