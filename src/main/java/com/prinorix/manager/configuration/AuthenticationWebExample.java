/*
 * Four plain string settings bound from the plist keys type, provider, link and environment. They
 * are exposed through getters that return null for any key never assigned, and the class adds no
 * parsing or validation.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class AuthenticationWebExample extends BaseConfigEntity {

    // @formatter:off

    @PListField("type") private String type;
    @PListField("provider") private String provider;
    @PListField("link") private String link;
    @PListField("environment") private String environment;

    // @formatter:on

    public String getType() {
        return type;
    }

    public String getProvider() {
        return provider;
    }

    public String getLink() {
        return link;
    }

    public String getEnvironment() {
        return environment;
    }
}
