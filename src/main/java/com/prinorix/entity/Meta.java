/*
 * Holds a content item's language fields and its lists of category, actor, director and collection
 * entries, and resolves one language string for display.
 */
package com.prinorix.entity;

import java.io.Serializable;
import java.util.List;

public class Meta implements Serializable {

    private String langcode;

    private String language;

    private List<MetaItem> categories;

    private List<MetaItem> actors;

    private List<MetaItem> directors;

    private List<MetaItem> collections;

    /**
     * Prefers the full language name; if it is null or empty, returns the code upper-cased, so
     * "en" becomes "EN"; returns null when both are null or empty.
     */
    public String getLanguage() {
        if (language != null && language.length() > 0)
            return language;
        if (langcode != null && langcode.length() > 0)
            return langcode.toUpperCase();
        return null;
    }

    public List<MetaItem> getCategories() {
        return categories;
    }

    public List<MetaItem> getActors() {
        return actors;
    }

    public List<MetaItem> getDirectors() {
        return directors;
    }

    public List<MetaItem> getCollections() {
        return collections;
    }
}
