/*
 * Holds one configured text entry bound from the plist keys track, value and color. Callers test
 * the track string against the two known tracks and read the color as a parsed int instead of the
 * raw string.
 */
package com.prinorix.manager.configuration;

import android.graphics.Color;

import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.utils.Utils;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AbstractText extends BaseConfigEntity implements Serializable {

  private static final String CURRENT_USER_LEVEL = "current_user_level";
  private static final String CURRENT_USER_POINTS = "current_user_points";

  @Retention(RetentionPolicy.SOURCE)
  public @interface Track {}

  @PListField("track")
  private String track;

  @PListField("value")
  private String value;

  @PListField("color")
  private String color;

  public String getTrack() {
    return track;
  }

  /**
   * The match ignores case, so "CURRENT_USER_POINTS" also counts, and a null track yields false.
   */
  public boolean trackCurrentUserPoints() {
    return CURRENT_USER_POINTS.equalsIgnoreCase(track);
  }

  public boolean trackCurrentUserLevel() {
    return CURRENT_USER_LEVEL.equalsIgnoreCase(track);
  }

  public void setTrack(String track) {
    this.track = track;
  }

  public String getValue() {
    return value;
  }

  public int getColor() {
    return Utils.parseColor(color, Color.WHITE);
  }
}
