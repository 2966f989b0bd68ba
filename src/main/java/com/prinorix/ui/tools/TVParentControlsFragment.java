/*
 * TV variant of the parental controls that hides the volume controls and drives the two remaining
 * toggles from the remote. appColor is read from the theme in onCreate, which runs before
 * onCreateView colors the toggles with it. The toggles are given to a KeyNavigator whose callback
 * flips the focused toggle on left or right. onResume focuses the first toggle.
 */
package com.prinorix.ui.tools;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.prinorix.R;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.tv.util.KeyNavigator;

import java.util.Arrays;
import java.util.List;

import java8.util.stream.StreamSupport;

/**
 * Parent control view for TV.
 */
public class TVParentControlsFragment extends AbstractParentControlsFragment {

  private KeyNavigator keyNavigator;
  protected int appColor;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to 0 when no theme is present; focused toggle text then uses color value 0.
    appColor = theme.map(Theme::getAppColor).orElse(0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Only these two toggles are navigable, because the superclass hides the external-links and
    // narration toggles on TV. List order defines the navigator index, so index 0 is the preschool
    // lock.
    List<ToggleButton> toggleButtons = Arrays.asList(preschoolLockButton, radioLockButton);
    StreamSupport.stream(toggleButtons).forEach(this::setupToggleButton);

    keyNavigator = new KeyNavigator(toggleButtons);
    keyNavigator.setKeyNavigationCallback(new KeyNavigationCallbackImpl(keyNavigator));
    return view;
  }

  private void setupToggleButton(ToggleButton button) {
    // State sets are matched in order: the focused entry comes first, and the empty set matches
    // every other state, giving black; reversing them would make every state black.
    button.setTextColor(new ColorStateList(
        new int[][]{
          new int[]{android.R.attr.state_focused},  // focused
          new int[]{}              // unfocused
        },
        new int[]{
          appColor,
          Color.BLACK
        }
    ));
  }

  @Override public void onResume() {
    super.onResume();
    // Needs keyNavigator from onCreateView; focus returns to the preschool lock on every resume.
    keyNavigator.setFocusToView(0);
  }

  @Override
  protected void setupSeekbars(View view) {
    // TV hides both volume bars and their titles instead of binding them.
    StreamSupport.stream(Arrays.asList(effectVolumeSeekBar, effectsVolumeTitle, musicVolumeSeekBar, musicVolumeTitle))
        .forEach(v -> v.setVisibility(View.GONE));
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_tv_parent_controls;
  }

  private class KeyNavigationCallbackImpl extends KeyNavigator.KeyNavigatorDefaultCallback {

    public KeyNavigationCallbackImpl(KeyNavigator keyNavigator) {
      super(keyNavigator);
    }

    /**
     * Left and right both flip the focused toggle, which fires its preference listener; returning
     * true marks the key as handled.
     */
    @Override
    public boolean onNavigationLeft(View view) {
      ToggleButton toggleButton = (ToggleButton) view;
      toggleButton.toggle();
      return true;
    }

    @Override
    public boolean onNavigationRight(View view) {
      ToggleButton toggleButton = (ToggleButton) view;
      toggleButton.toggle();
      return true;
    }
  }
}
