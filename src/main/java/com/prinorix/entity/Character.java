/*
 * Content item with no fields of its own; it only reports the CHARACTER type and dispatches itself
 * to the visitor.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class Character extends CODESContentObject {

    @Override
    public ObjectType getType() {
        return ObjectType.CHARACTER;
    }

    @Override
    public void accept(final CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
