/*
 * A menu entry bound to plist keys for icon, title, link, platforms and setting. It has no
 * setters, so its values stay as they were when it was constructed or loaded.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.util.List;

public final class MenuItem extends BaseConfigEntity
{
    @PListField ("icon")
    private String icon;

    @PListField ("title")
    private String title;

    @PListField ("link")
    private String link;

    @PListField (listOf = String.class, value = "platforms")
    private List<String> platforms;

    @PListField ("setting")
	private String setting;

    /**
     * Leaves every field null.
     */
    public MenuItem () {
    }

    /**
     * Builds an item in code; setting is not a parameter, so it stays null.
     */
    public MenuItem (String icon, String title, String link, List<String> platforms) {
        this.icon = icon;
        this.title = title;
        this.link = link;
        this.platforms = platforms;
    }

    public String getIcon () {
        return icon;
    }

    public String getTitle () {
        return title;
    }

    public String getLink () {
        return link;
    }

    public List<String> getPlatforms () {
        return platforms;
    }

    public String getSetting () {
    	return setting;
	}
}
