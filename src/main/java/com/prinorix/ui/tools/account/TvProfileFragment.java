/*
 * Drives the TV profile picker with remote keys. Up and down move focus around a fixed ring of six
 * views: the random button, the three name lists, the avatar list and the continue button. Left
 * and right step the selection inside whichever list has focus. Key events from every ring view go
 * to one KeyNavigationDispatcher, which calls back into the navigation methods here. Only the view
 * at focusableViewPosition is focusable at a time, and requestFocusForView moves that flag and
 * tells list adapters when they gain or lose focus. Name choices go back to the base class through
 * changeName with indexes 0, 1 and 2 for first, middle and last name, and data comes in through
 * setNamePickerData and setNamePickerPosition using the same indexes.
 */
package com.prinorix.ui.tools.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.view.custom.tv.TvSmoothScroller;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * TV version of the profile screen, navigated with the remote's directional keys.
 */
public class TvProfileFragment extends BaseProfileFragment implements KeyNavigationCallback {

    private RecyclerView firstNamesRecyclerView;
    private RecyclerView middleNamesRecyclerView;
    private RecyclerView lastNamesRecyclerView;
    private TextView chooseProfileTextView;

    private RecyclerView.LayoutManager firstNamesManager;
    private RecyclerView.LayoutManager middleNamesManager;
    private RecyclerView.LayoutManager lastNamesManager;

    private NamesAdapter firstNamesAdapter;
    private NamesAdapter middleNamesAdapter;
    private NamesAdapter lastNamesAdapter;

    /**
     * Focus ring in up/down order, indexed by focusableViewPosition. Entries must stay in this
     * order, and the list must be filled before any navigation key arrives.
     */
    private final List<View> focusableViews = new ArrayList<>();
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);
    private int focusableViewPosition = 0;

    /**
     * Side length in pixels of the square avatar thumbnail, taken from the theme, or 0 when no
     * theme is configured. It is read in onCreate so it is ready before viewCreated sizes the
     * layout.
     */
    private int avatarThumbWidthPx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avatarThumbWidthPx = theme.map(Theme::getAvatarThumbWidthPx).orElse(0);
    }

    @Override
    protected void viewCreated(View rootView, Bundle savedInstanceState) {
        firstNamesRecyclerView = rootView.findViewById(R.id.rv_first_names);
        middleNamesRecyclerView = rootView.findViewById(R.id.rv_middle_names);
        lastNamesRecyclerView = rootView.findViewById(R.id.rv_last_names);
        chooseProfileTextView = rootView.findViewById(R.id.txt_choose_profile);

        // Cleared first because a recreated view hierarchy rebuilds the ring. Without this, views
        // from the previous hierarchy would stay and the ring would grow past six.
        focusableViews.clear();
        focusableViews.add(randomButton);
        focusableViews.add(firstNamesRecyclerView);
        focusableViews.add(middleNamesRecyclerView);
        focusableViews.add(lastNamesRecyclerView);
        focusableViews.add(avatarsRecyclerView);
        focusableViews.add(continueButton);

        firstNamesManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        middleNamesManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        lastNamesManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        firstNamesAdapter = new NamesAdapter(getContext());
        // Each listener passes its list index to changeName, matching the indexes used by
        // setNamePickerData and getRecyclerView.
        firstNamesAdapter.setPositionChangedListener(name -> changeName(0, name));

        middleNamesAdapter = new NamesAdapter(getContext());
        middleNamesAdapter.setPositionChangedListener(name -> changeName(1, name));

        lastNamesAdapter = new NamesAdapter(getContext());
        lastNamesAdapter.setPositionChangedListener(name -> changeName(2, name));

        initNamesRecyclerView(firstNamesRecyclerView, firstNamesManager, firstNamesAdapter);
        initNamesRecyclerView(middleNamesRecyclerView, middleNamesManager, middleNamesAdapter);
        initNamesRecyclerView(lastNamesRecyclerView, lastNamesManager, lastNamesAdapter);

        // All ring views start non-focusable and share the dispatcher, so focus lands only where
        // requestFocusForView puts it.
        StreamSupport.stream(focusableViews).forEach(it -> {
            it.setOnKeyListener(navigationDispatcher);
            it.setFocusable(false);
            it.setFocusableInTouchMode(false);
        });

        // Makes the current-avatar frame a square with avatarThumbWidthPx per side and gives it a
        // 4dp border in the profile border color.
        ViewGroup.LayoutParams layoutParams = currentAvatarRectLayout.getLayoutParams();
        layoutParams.width = avatarThumbWidthPx;
        layoutParams.height = avatarThumbWidthPx;
        currentAvatarRectLayout.setBorderPx(ContextCompat.getColor(getContext(), R.color.profile_avatar_border),
                Utils.convertDpToPixels(4.0F));

        Utils.applyFont(chooseProfileTextView, App.graph().fontManager().getSecondaryFont());
        // On first creation focusableViewPosition is still 0, so this clears and then re-enables
        // the same view, leaving focus on the random button.
        requestFocusForView(0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected RecyclerView.LayoutManager getAvatarLayoutManager() {
        return new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    }

    private void initNamesRecyclerView(RecyclerView recyclerView,
                                       RecyclerView.LayoutManager layoutManager,
                                       NamesAdapter namesAdapter) {
        // A fixed size lets the list skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(namesAdapter);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaching adapters lets each list release its adapter before the fragment view goes
        // away. The null checks cover the case where viewCreated never ran.
        if (firstNamesRecyclerView != null) {
            firstNamesRecyclerView.setAdapter(null);
        }
        if (middleNamesRecyclerView != null) {
            middleNamesRecyclerView.setAdapter(null);
        }
        if (lastNamesRecyclerView != null) {
            lastNamesRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    protected void setNamePickerData(int position, String[] namesArray) {
        // Wraps the array in a new ArrayList before handing it to the matching adapter. Positions
        // other than 0, 1 and 2 are ignored.
        ArrayList<String> names = new ArrayList<>(Arrays.asList(namesArray));
        if (position == 0) {
            firstNamesAdapter.update(names);
        } else if (position == 1) {
            middleNamesAdapter.update(names);
        } else if (position == 2) {
            lastNamesAdapter.update(names);
        }
    }

    @Override
    protected void setNamePickerPosition(int position, String name, String[] namesArray) {
        // binarySearch assumes namesArray is sorted ascending. A name that is not found gives a
        // negative index, and the list position is then left as it was. For example, searching
        // {"Ann","Bob","Cy"} for "Bob" returns 1, which setNamePosition applies.
        int index = Arrays.binarySearch(namesArray, name);

        if (index >= 0) {
            setNamePosition(position, index);
        }

    }

    @Override
    protected void setNamePosition(int position, int pos) {
        // getRecyclerView returns null for indexes outside 0 to 2, so such calls do nothing. The
        // smooth scroll runs only when setSelectedItemPosition returns true, and it targets the
        // adapter's current position rather than pos.
        RecyclerView recyclerView = getRecyclerView(position);
        if (recyclerView != null) {
            NamesAdapter adapter = (NamesAdapter) recyclerView.getAdapter();
            if (adapter.setSelectedItemPosition(pos)) {
                scrollToPosition(recyclerView, adapter.getCurrentPosition());
            }
        }
    }

    @Override
    protected ProfileAvatarsAdapter createAvatarsAdapter() {
        return new TvProfileAvatarsAdapter(this);
    }

    /**
     * Returning false leaves the key unhandled by this screen. Only the four direction keys are
     * consumed.
     */
    @Override
    public boolean onActionMenu(View v) {
        return false;
    }

    @Override
    public boolean onNavigationBack(View v) {
      return false;
    }

    @Override
    public boolean onNavigationDown(View v) {
        // Wraps forward. With six views, moving down from position 5 gives 6 % 6 = 0.
        requestFocusForView(handleNewPosition(focusableViewPosition + 1));
        return true;
    }

    @Override
    public boolean onNavigationUp(View v) {
        // Wraps backward. From position 0 the value -1 is mapped to the last index, 5.
        requestFocusForView(handleNewPosition(focusableViewPosition - 1));
        return true;
    }

    /**
     * Callers pass at most one step outside the range, so size maps to 0 through the modulo and -1
     * maps to the last index.
     */
    private int handleNewPosition(int position) {
        int newPosition = position % focusableViews.size();
        if (newPosition < 0) {
            newPosition = focusableViews.size() - 1;
        }
        return newPosition;
    }

    @Override
    public boolean onActionPlayPause(View v) {
        return false;
    }

    @Override
    public boolean onNavigationLeft(View v) {
        // Only lists react to left; on a button the key is still consumed by returning true. An
        // IllegalStateException from moveLeft is caught and ignored, and no scroll happens then.
        if (v instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) v;
            final NavigableAdapter adapter = ((NavigableAdapter) recyclerView.getAdapter());
            try {

                if (adapter.moveLeft()) {
                    scrollToPosition(recyclerView, adapter.getCurrentPosition());
                }
            } catch (IllegalStateException e) {
            }
        }

        return true;
    }

    /**
     * Aims a TvSmoothScroller at position and posts the start through a Handler on the current
     * thread, so scrolling begins after the current key callback returns. An invalid target at
     * start time is logged instead of thrown.
     */
    private void scrollToPosition(RecyclerView recyclerView, int position) {
        try {
            LinearSmoothScroller smoothScroller = new TvSmoothScroller(getContext());

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            smoothScroller.setTargetPosition(position);
            new Handler().post(() -> {
                try {
                    layoutManager.startSmoothScroll(smoothScroller);
                } catch (IllegalArgumentException e) {
                    Timber.e("TvProfileFragment Invalid Target");
                }
            });
        } catch (IllegalArgumentException e) {
        }
    }

    private RecyclerView getRecyclerView(int position) {
        return position == 0 ? firstNamesRecyclerView :
                position == 1 ? middleNamesRecyclerView :
                        position == 2 ? lastNamesRecyclerView : null;
    }

    @Override
    public boolean onNavigationRight(View v) {
        if (v instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) v;
            final NavigableAdapter adapter = ((NavigableAdapter) recyclerView.getAdapter());
            // Mirrors onNavigationLeft using moveRight. The list scrolls only when the adapter
            // reports a move.
            if (adapter.moveRight()) {
                scrollToPosition(recyclerView, adapter.getCurrentPosition());
            }
        }
        return true;
    }

    @Override
    public boolean onAudioTrackPressed(View v) {
        return false;
    }

    @Override
    public boolean onCaptionsPressed(View v) {
        return false;
    }

    @Override
    public boolean onElementAction(View v) {
        return false;
    }

    @Override
    public boolean onElementActionLongPress(View v) {
        return false;
    }

    private void requestFocusForView(int position) {
        //removes focus from the previous view

        View previousView = focusableViews.get(focusableViewPosition);
        // The outgoing view loses focusability, and a list is also told through
        // onFocusChanged(false) that it lost focus.
        previousView.setFocusable(false);
        previousView.setFocusableInTouchMode(false);

        if (previousView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) previousView;
            NavigableAdapter adapter = ((NavigableAdapter) recyclerView.getAdapter());

            if (adapter != null) {
                adapter.onFocusChanged(false);
            }
        }

        // Updated before the new view is looked up, so later up and down presses step from here.
        this.focusableViewPosition = position;

        //Requests focus for the new view
        View currentView = focusableViews.get(position);

        currentView.setFocusable(true);
        currentView.setFocusableInTouchMode(true);
        currentView.requestFocus();

        if (currentView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) currentView;
            NavigableAdapter adapter = ((NavigableAdapter) recyclerView.getAdapter());

            // Unlike the outgoing branch, this assumes the list already has an adapter. When
            // setFirstSelectedItemIfNecessary returns true, the list scrolls so the selection made
            // on entry is visible.
            adapter.onFocusChanged(true);

            if (adapter.setFirstSelectedItemIfNecessary()) {
                scrollToPosition(recyclerView, adapter.getCurrentPosition());
            }
        }
    }
}
