/*
 * Adds a string identifier to the name-bearing base item; Meta keeps its category, actor, director
 * and collection lists as these items.
 */
package com.prinorix.entity;

public class MetaItem  extends BaseNameItem{
    private String id;

    public String getId(){
        return id;
    }
}
