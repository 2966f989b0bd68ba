/*
 * Navigation layout with two lists of NavItem, left and right, each loaded from the plist key of
 * the same name. Each list can be replaced through its setter, and either one is null when its key
 * is absent.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;
import java.util.List;

public final class Nav extends BaseConfigEntity implements Serializable
{
    @PListField (listOf = NavItem.class, value = "left")
    private List<NavItem> left;

    @PListField (listOf = NavItem.class, value = "right")
    private List<NavItem> right;

    public List<NavItem> getLeft () {
        return left;
    }

    public List<NavItem> getRight () {
        return right;
    }

    public void setLeft (List<NavItem> left) {
        this.left = left;
    }

    public void setRight (List<NavItem> right) {
        this.right = right;
    }
}
