package com.prinorix.ui.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.LayoutRes;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.livedata.RadioServiceLiveData;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.SharedPreffUtils;

/**
 * A {@link BaseToolsFragment} subclass related to setting up the Parent Controls of the app
 * Child classes should implement {@link #getLayoutId()} or to inflate the view and {@link #setupSeekbars(View)} to setup
 * any behavior from Seekbars, effects/music volume, we use {@link SharedPreffUtils} to persist its values
 */
public abstract class AbstractParentControlsFragment extends BaseToolsFragment {

  /**
   * Toggle button for parent lock
   */
  protected ToggleButton preschoolLockButton;
  /**
   * Toggle button for links lock
   */
  protected ToggleButton externalLockButton;
  /**
   * Toggle button for radio lock
   */
  protected ToggleButton radioLockButton;
  /**
   * Seekbar that is responsible for adjusting the effect volume
   */
  protected SeekBar effectVolumeSeekBar;
  /**
   * Seekbar that is responsible for adjusting the music volume
   */
  protected SeekBar musicVolumeSeekBar;
  /**
   * Textblock that is the title of effects volume
   */
  protected TextView effectsVolumeTitle;
  /**
   * TextView that has the title of the music volume
   */
  protected TextView musicVolumeTitle;
  /**
   * Related to the caption of radio lock
   */
  private TextView radioLockTitle;

  /**
   * Toggle button for narration
   */
  protected ToggleButton narrationButton;

  public static AbstractParentControlsFragment newInstance() {
    if (Common.isTV()) {
      return new TVParentControlsFragment();
    } else {
      return new ParentControlsFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View view = inflater.inflate(getLayoutId(), container, false);
    title = getString(R.string.parental_controls);
    updateToolBar(view);

    setUpFonts((TextView) view.findViewById(R.id.text_parent_control));
    setUpFonts((TextView) view.findViewById(R.id.disableNarration));

    radioLockTitle = view.findViewById(R.id.text_parent_control_radio);
    setUpFonts(radioLockTitle);

    preschoolLockButton = view.findViewById(R.id.toggleButtonParentControl);
    preschoolLockButton.setChecked(SharedPreffUtils.isEnabledParentalControl());
    preschoolLockButton.setOnCheckedChangeListener(
        (compoundButton, checked) -> SharedPreffUtils.setEnabledParentControl(checked)
    );

    externalLockButton = view.findViewById(R.id.toggle_disable_external_links);
    TextView externalLinks = view.findViewById(R.id.txt_disable_external_links);

    if (Common.isTV()) {
      externalLockButton.setVisibility(View.GONE);
      externalLinks.setVisibility(View.GONE);
    } else {
      setUpFonts(externalLinks);
      externalLockButton.setChecked(SharedPreffUtils.isDisabledExternalLink());
      externalLockButton.setOnCheckedChangeListener(
          (button, checked) -> SharedPreffUtils.setDisableExternalLink(checked));
    }

    radioLockButton = view.findViewById(R.id.toggleButtonParentControlRadio);
    radioLockButton.setChecked(SharedPreffUtils.isRadioDisabled());
    radioLockButton.setOnCheckedChangeListener(
        (compoundButton, checked) -> SharedPreffUtils.setDisableRadio(checked)
    );

    narrationButton = view.findViewById(R.id.toggleNarration);
    if (Common.isTV()) {
      view.findViewById(R.id.disableNarration).setVisibility(View.GONE);
      narrationButton.setVisibility(View.GONE);
    } else {
      narrationButton.setChecked(SharedPreffUtils.isDisabledNarration());
      narrationButton.setOnCheckedChangeListener(
        (compoundButton, checked) -> SharedPreffUtils.setDisableNarration(checked)
      );
    }

    effectVolumeSeekBar = view.findViewById(R.id.effect_volume_seek_bar);
    effectsVolumeTitle = view.findViewById(R.id.tvEffectsVolume);

    musicVolumeTitle = view.findViewById(R.id.tvMusicVolume);
    musicVolumeSeekBar = view.findViewById(R.id.music_volume_seek_bar);

    setupSeekbars(view);

    return view;
  }

  protected void setUpFonts(TextView view) {
    if (view != null) {
      CODESViewUtils.setDefaultShadowLayer(view);
      view.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!RadioServiceLiveData.instance().radioEnabled()) {
      radioLockTitle.setVisibility(View.GONE);
      radioLockButton.setVisibility(View.GONE);
    } else {
      radioLockTitle.setVisibility(View.VISIBLE);
      radioLockButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Implement this method to create behavior for user's music and effect volumes
   *
   * @param view the inflated root view
   */
  protected abstract void setupSeekbars(View view);

  /**
   * Id of the layout that this subclass is inflating
   *
   * @return Id of the layout
   */
  @LayoutRes
  protected abstract int getLayoutId();
}
