/*
 * Builds a profile screen with three wheel pickers for name parts and a grid of avatars, filling
 * in hooks that the base fragment calls. Name parts are addressed by index: getPicker maps 0, 1
 * and 2 to the first, middle and last picker and ignores any other value. Each picker is filled
 * from a string array. A selection on a picker sends the picked text and its part index to
 * changeName.
 */
package com.prinorix.ui.tools.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.prinorix.R;
import com.prinorix.app.Common;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileFragment extends BaseProfileFragment {

  private WheelPicker firstNamePicker;
  private WheelPicker middleNamePicker;
  private WheelPicker lastNamePicker;

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_profile, container, false);
  }

  @Override
  protected void viewCreated(View view, Bundle savedInstanceState) {
    firstNamePicker = view.findViewById(R.id.wheel_view1);
    setUpPiker(firstNamePicker);
    middleNamePicker = view.findViewById(R.id.wheel_view2);
    setUpPiker(middleNamePicker);
    lastNamePicker = view.findViewById(R.id.wheel_view3);
    setUpPiker(lastNamePicker);
  }

  @Override
  protected ProfileAvatarsAdapter createAvatarsAdapter() {
    // The fragment itself is passed as the avatar click listener.
    return new ProfileAvatarsAdapter(this);
  }

  private class WheelPickerItemSelectedListener implements WheelPicker.OnItemSelectedListener
  {
    private final int namePartIndex;
    WheelPickerItemSelectedListener(int namePartIndex) {
      this.namePartIndex = namePartIndex;
    }

    @Override
    public void onItemSelected(com.aigestudio.wheelpicker.WheelPicker wheelPicker, Object o, int i) {
      changeName(namePartIndex, o.toString());
    }
  }

  private void setUpPiker(WheelPicker picker) {
    // Pickers start empty until setNamePickerData supplies names.
    picker.setData(new ArrayList<>());
    picker.setAtmospheric(true);
    picker.setCurved(true);
    // The dimension is truncated to whole pixels.
    picker.setItemTextSize((int) this.getResources().getDimension(R.dimen.whellPikerItemSize));
    picker.setItemSpace(this.getResources().getDimensionPixelSize(R.dimen.WheelItemSpace));
    picker.setSelectedItemTextColor(-3);
  }

  private void setWheelPickerPosition(WheelPicker picker, String newValue, String[] namesArray) {
    // binarySearch needs namesArray sorted in natural String order. For example, in {Ann, Bob,
    // Cid}, Bob gives 1, while Ben gives a negative index and leaves the picker where it was.
    int position = Arrays.binarySearch(namesArray, newValue);
    if (position >= 0) {
      picker.setSelectedItemPosition(position);
    }
  }

  @Override
  protected void setNamePosition(int namePart, int position) {
    WheelPicker picker = getPicker(namePart);
    if (picker != null) {
      picker.setSelectedItemPosition(position);
    }
  }

  @Override
  protected void setNamePickerData(int namePart, String[] namesArray) {
    WheelPicker picker = getPicker(namePart);
    if (picker != null) {
      // The array is copied into a new list, and the listener is attached again for each new data
      // set, bound to this part's index.
      picker.setData(new ArrayList<>(Arrays.asList(namesArray)));
      picker.setOnItemSelectedListener(new WheelPickerItemSelectedListener(namePart));
    }
  }

  @Override
  protected void setNamePickerPosition(int namePart, String newValue, String[] namesArray) {
    WheelPicker picker = getPicker(namePart);
    if (picker != null) {
      setWheelPickerPosition(picker, newValue, namesArray);
    }
  }

  @Override
  protected RecyclerView.LayoutManager getAvatarLayoutManager() {
    // If AVATAR_SPAN_COUNT were 4, six avatars would fill rows of 4 and 2, and the footer at index
    // 6 would take a whole row below them.
    GridLayoutManager glm = new GridLayoutManager(getContext(), Common.AVATAR_SPAN_COUNT);
    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // the footer takes the whole row
        return position == avatarAdapter.size() ? Common.AVATAR_SPAN_COUNT : 1;
      }
    });
    return glm;
  }

  private WheelPicker getPicker(int namePart) {
    if (namePart == 0) {
      return firstNamePicker;
    } else if (namePart == 1) {
      return middleNamePicker;
    } else if (namePart == 2) {
      return lastNamePicker;
    } else {
      return null;
    }
  }
}
