/*
 * Base for tool screens. It reads four button gradient colours from the theme for subclasses,
 * falling back to 0 when a colour is missing. It wires the ivLeft button to hide the keyboard and
 * then trigger the activity's back action. It also locks the root activity's drawer while resumed
 * and unlocks it on pause, doing nothing when no root activity is present.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.CODESBaseScreenFragment;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.utils.CODESViewUtils;

public class BaseToolsFragment extends CODESBaseScreenFragment {

  protected int buttonEnabledUpperGradient;
  protected int buttonEnabledLowerGradient;
  protected int buttonDisabledUpperGradient;
  protected int buttonDisabledLowerGradient;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    buttonEnabledUpperGradient = theme.map(Theme::getButtonEnabledUpperGradient).orElse(0);
    buttonEnabledLowerGradient = theme.map(Theme::getButtonEnabledLowerGradient).orElse(0);
    buttonDisabledUpperGradient = theme.map(Theme::getButtonDisabledUpperGradient).orElse(0);
    buttonDisabledLowerGradient = theme.map(Theme::getButtonDisabledLowerGradient).orElse(0);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final View leftButton = view.findViewById(R.id.ivLeft);

    // The keyboard is hidden before going back, and back is skipped when the fragment has no
    // activity.
    CODESViewUtils.setOnClickListener(leftButton, v -> {
      hideKeyboard();
      if (getActivity() != null) {
        getActivity().onBackPressed();
      }
    });
    CODESViewUtils.applyPressedEffect(leftButton);
  }

  /**
   * Title gravity is left unchanged on these screens.
   */
  @Override
  protected void setTitleGravity(View v, final String title) {
    //Do nothing
  }

  @Override
  public void onResume() {
    super.onResume();
    // Lock and unlock are paired with resume and pause, so the drawer is free again whenever this
    // screen is not in front.
    getRootActivity().ifPresent(CODESIRootActivity::lockDrawer);
  }

  @Override
  public void onPause() {
    super.onPause();
    getRootActivity().ifPresent(CODESIRootActivity::unlockDrawer);
  }
}
