/*
 * Social settings: a list of reaction definitions and optional user event values, each bound from
 * its plist key.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public final class ConfigSocial extends BaseConfigEntity {

  @PListField(value = "reactions",
              listOf = ConfigReaction.class)
  private List<ConfigReaction> reactions;

  @PListField("user_event_values")
  private UserEventValues userEventValues;

  public ConfigSocial(){}

  /**
   * @return NonNull
   */
  public List<ConfigReaction> getReactions() {
    // Lazily stores an empty list when none was loaded, so later calls return the same list and
    // additions to it are kept.
    if (reactions == null) {
      reactions = new ArrayList<>();
    }

    return reactions;
  }

  public Optional<UserEventValues> getUserEventValues() {
    return Optional.ofNullable(userEventValues);
  }
}
