/*
 * Minimal serializable contract for content objects: visitor dispatch, an id and an object type.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

import java.io.Serializable;

public interface CODESObject extends Serializable {

    void accept(CodesObjectVisitor visitor);

    String getId();

    ObjectType getType();

}
