/*
 * Content object that reports ObjectType.CATEGORY and calls visitor.visit with itself typed as
 * this class. Its only state of its own is the colour string, which is stored as given without any
 * check.
 */
package com.prinorix.entity.social;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;

import java.io.Serializable;

/**
 * A category of social posts; shown with its name and, when set, a colour stripe.
 */
public class CODESCategory extends CODESContentObject implements Serializable {

    /**
     * Raw colour string such as "#ff0000"; may be null or empty.
     */
    private String color;

    @Override
    public ObjectType getType() {
        return ObjectType.CATEGORY;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
