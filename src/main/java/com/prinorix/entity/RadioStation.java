/*
 * Represents a radio station content item that adds no fields of its own, reporting RADIO_STATION
 * and dispatching to the visitor's RadioStation overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class RadioStation extends CODESContentObject {

    @Override
    public ObjectType getType() {
        return ObjectType.RADIO_STATION;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
