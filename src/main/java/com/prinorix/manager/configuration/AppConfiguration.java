/*
 * Top-level application configuration: each field is bound to the plist key in its @PListField,
 * covering the target, app name and slogan plus nested network, configuration, theme and constants
 * sections. It offers getters only, and each returns the stored reference, which is null for any
 * field never assigned.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class AppConfiguration extends BaseConfigEntity {

    @PListField("target")
    private String target;

    @PListField("network")
    private Network network;

    @PListField("configuration")
    private Configuration configuration;

    @PListField("theme")
    private Theme theme;

    @PListField("constants")
    private Constants constants;

    @PListField("name")
    private String name;

    @PListField("slogan")
    private String slogan;

    public String getTarget() {
        return target;
    }

    public Network getNetwork() {
        return network;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Theme getTheme() {
        return theme;
    }

    public Constants getConstants() {
        return constants;
    }

    public String getName() {
        return name;
    }

    public String getSlogan() {
        return slogan;
    }
}
