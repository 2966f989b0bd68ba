/*
 * Serializable base holding a single name that subclasses expose read-only.
 */
package com.prinorix.entity;

import java.io.Serializable;

public abstract class BaseNameItem implements Serializable {

    private String name;

    public String getName() {
        return name;
    }
}
