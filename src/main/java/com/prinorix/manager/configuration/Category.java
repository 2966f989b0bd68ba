/*
 * Category entry with a name and an age_restricted flag. The flag is a boxed Boolean, so callers
 * must handle null before unboxing.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class Category extends BaseConfigEntity {

    @PListField("name")
    private String name;

    @PListField("age_restricted")
    private Boolean ageRestricted;

    public String getName() {
        return name;
    }

    public Boolean getAgeRestricted() {
        return ageRestricted;
    }
}
