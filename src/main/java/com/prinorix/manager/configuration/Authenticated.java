/*
 * Display settings for the authenticated state, bound from plist keys: icon, link, corner radius,
 * avatar flag, border color and width, plus indicator, notification and text sub-objects. The
 * sub-object getters wrap their values in java8.util.Optional, so callers branch on presence
 * instead of null checks. The other getters return stored values as is, which may be null, except
 * getBorderWidth, which substitutes a default.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

import java8.util.Optional;

public final class Authenticated extends BaseConfigEntity implements Serializable {

  // @formatter:off

  @PListField("icon") private String          icon;
  @PListField("link") private String          link;

  @PListField("corner_radius") private Integer     cornerRadius;
  @PListField("is_avatar")     private Boolean     isAvatar;
  @PListField("border_color")  private String      borderColor;
  @PListField("indicator")     private Indicator   indicator;
  @PListField("border_width")  private Float       borderWidth;
  @PListField("notification")  private Notification notification;
  @PListField("text")          private Text        text;

  // @formatter:on

  @SuppressWarnings("unused")
  public Authenticated() {}

  public String getIcon() {
    return icon;
  }

  public String getLink() {
    return link;
  }

  public Integer getCornerRadius() {
    return cornerRadius;
  }

  public Boolean getIsAvatar() {
    return isAvatar;
  }

  public String getBorderColor() {
    return borderColor;
  }

  public Optional<Indicator> getIndicator() {
    return Optional.ofNullable(indicator);
  }

  /**
   * A missing border_width falls back to 1f, so an absent key yields a width of 1.0.
   */
  public float getBorderWidth() {
    return Optional.ofNullable(borderWidth).orElse(1f);
  }

  public Optional<Notification> getNotification() {
    return Optional.ofNullable(notification);
  }

  public Optional<Text> getText() {
    return Optional.ofNullable(text);
  }
}
