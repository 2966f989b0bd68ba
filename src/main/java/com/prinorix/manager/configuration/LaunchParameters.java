/*
 * Holds the launch target read from configuration. Key and link come through their PListField
 * names, and the object list comes only through Gson. getObjects hides a missing list, but returns
 * the stored list itself when one is present, so changes made by callers stick.
 */
package com.prinorix.manager.configuration;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app opens right after start: a link, or else the first of the objects. A non-empty key
 * makes it act once per install.
 */
public final class LaunchParameters extends BaseConfigEntity {

    @PListField("key")  private String key;
    @PListField("link") private String link;

    /**
     * Read through Gson only; the plist loader cannot build the abstract element type.
     */
    private List<CODESContentObject> objects;

    public LaunchParameters() {}

    public String getKey() {
        return key;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Never null; an empty list when no objects were sent.
     */
    public List<CODESContentObject> getObjects() {
        // The fallback list is new on every call, so anything added to it is lost.
        return objects == null ? new ArrayList<>() : objects;
    }
}
