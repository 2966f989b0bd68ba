/*
 * Read-only holder for one rendition's title, format and list of permission strings; this class
 * has no setters.
 */
package com.prinorix.entity;

import java.io.Serializable;
import java.util.List;

public class Rendition implements Serializable {

    private List<String> permissions;
    private String title;
    private String format;

    public List<String> getPermissions() {
        return permissions;
    }

    public String getTitle() {
        return title;
    }

    public String getFormat() {
        return format;
    }
}
