/*
 * One reaction definition bound from the plist keys id, icon, icon_selected and color. Unlike
 * AbstractText, the color stays a raw string here and is not parsed into an int.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class ConfigReaction extends BaseConfigEntity{

  @PListField("id")            private String id;
  @PListField("icon")          private String icon;
  @PListField("icon_selected") private String iconSelected;
  @PListField("color")         private String color;

  public ConfigReaction(){}
  public String getId() {
    return id;
  }

  public String getIcon() {
    return icon;
  }

  public String getIconSelected() {
    return iconSelected;
  }

  public String getColor() {
    return color;
  }
}
