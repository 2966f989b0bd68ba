/*
 * Phone variant of the parental controls that binds the effects and music seekbars to volumes
 * stored in SharedPreffUtils and styles their captions.
 */
package com.prinorix.ui.tools;

import android.view.View;
import android.widget.SeekBar;

import com.prinorix.R;
import com.prinorix.utils.SharedPreffUtils;

/**
 * A {@link AbstractParentControlsFragment} subclass related to handling events for seekbar that is related to parent controls.
 */
public class ParentControlsFragment extends AbstractParentControlsFragment {

  @Override
  protected void setupSeekbars(View view) {
    // Each bar gets its stored value before its listener is attached, so restoring does not write
    // back. Afterwards every progress change is persisted immediately, whether it comes from the
    // user or from code.
    effectVolumeSeekBar.setProgress(SharedPreffUtils.getEffectVolume());
    effectVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SharedPreffUtils.setEffectVolume(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }
    });
    setUpFonts(effectsVolumeTitle);
    setUpFonts(musicVolumeTitle);
    musicVolumeSeekBar.setProgress(SharedPreffUtils.getMusicVolume());
    musicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SharedPreffUtils.setMusicVolume(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_parent_controls;
  }
}
