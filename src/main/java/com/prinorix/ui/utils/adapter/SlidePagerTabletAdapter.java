/*
 * Turns the slide list into a tablet carousel. The constructor trims the first and last items,
 * pads the rest with wrap-around copies at both ends, and records where the real items begin and
 * end. The list passed in is changed in place and is the same one the parent adapter holds. The
 * getters derive start, trigger and ghost positions from those two indices, and every page has the
 * same width.
 */
package com.prinorix.ui.utils.adapter;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.featured.SlideTabletFragment;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SlidePagerTabletAdapter extends SlidePagerAdapter {

    public static final int DEFAULT_SLIDER_TABLET_WIDTH = Utils.convertDpToPixels(120);

    private int firstPosition;
    private int lastPosition;

    public SlidePagerTabletAdapter(FragmentManager fm, List<CODESContentObject> objects) {
        super(fm, objects);

        // An empty list gets -1 for both positions and a single item gets 0; neither is trimmed or
        // padded.
        if (objects.size() == 0) {
            firstPosition = -1;
            lastPosition = -1;
        } else if (objects.size() == 1) {
           firstPosition = 0;
           lastPosition = 0;
        } else {
            objects.remove(0);
            objects.remove(objects.size() - 1);

            int jiggleDistance = 1;
            // True only when trimming left the list empty, as with two items. Every index in the
            // loops below is then out of range, so the list stays empty.
            if (jiggleDistance > objects.size()) {
                int initialSize = objects.size();

                int extra = jiggleDistance - initialSize;
                List<CODESContentObject> tempList = new ArrayList<>();
                for (int i = objects.size() - extra - 1; i < objects.size(); i++) {
                    if (i > 0) {
                        tempList.add(objects.get(i));
                    }
                }

                tempList.addAll(objects);

                for (int i = 0; i < extra; i++) {
                    if (objects.size() > i) {
                        tempList.add(objects.get(i));
                    }
                }

                objects.clear();
                objects.addAll(tempList);
            }


            //shift first element and last element
            List<CODESContentObject> tempList = new ArrayList<>();
            // Worked case A B C D E: trimming leaves B C D. This loop takes C and D, the list
            // follows, then B is appended, giving C D B C D B.
            for (int i = objects.size() - 1 - jiggleDistance; i < objects.size(); i++) {
                if (i > 0) {
                    tempList.add(objects.get(i));
                }
            }
            tempList.addAll(objects);
            for (int i = 0; i < jiggleDistance; i++) {
                if (objects.size() > i) {
                    tempList.add(objects.get(i));
                }
            }

            //make sure we don't select ghost objects as new positions
            firstPosition = jiggleDistance + 1;
            // In the worked case, firstPosition is 2 (the real B) and lastPosition is 6 - 1 - 1 =
            // 4 (the real D).
            lastPosition = (tempList.size() - 1) - jiggleDistance;
            objects.clear();
            objects.addAll(tempList);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return SlideTabletFragment.newInstance(objects.get(position));
    }

    public int getFirstPosition() {
        return firstPosition;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public int getLastPositionOnStart() {
        // In the worked case, firstPosition 2 gives 1 here, 0 for the trigger position and 0 for
        // the first ghost position; each is clamped at 0.
        int position = firstPosition - 1;
        return position < 0 ? 0 : position;
    }

    public int getTriggerPositionOnStart() {
        int position = firstPosition - 2;
        return position < 0 ? 0 : position;
    }

    public int getFirstGhostPosition() {
        int position = getLastPositionOnStart() - 1;
        return position < 0 ? 0 : position;
    }

    public int getLastGhostPosition() {
        int position = lastPosition - 1;
        // Clamped only from above, to the last index.
        return position >= getCount() ? getCount() - 1 : position;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Uses the whole display width from system resources. A theme slider width of 360 px on a
        // 1440 px screen gives 0.25; without a theme, 120 dp converted to pixels is used.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        int defaultLength = ConfigurationManager.getTheme()
                .map(Theme::getSliderWidthTabletPx)
                .orElse(DEFAULT_SLIDER_TABLET_WIDTH);

        return (float) defaultLength / screenWidth;
    }
}
