/*
 * Shows a row's content as an auto-advancing carousel on a ViewPager that loops endlessly. Data is
 * requested when the view is created. The list is padded with a copy of its last item in front and
 * a copy of its first item at the end. The pager starts on index 1, and when scrolling comes to
 * rest on a copy it jumps, without animation, to the matching real page. A main-thread Handler
 * posts the advance runnable. The timer is restarted on resume, on data arrival and on every page
 * selection, and it is cancelled on pause. A tap opens the current item, after any premium or
 * login gate.
 */
package com.prinorix.ui.base.rows;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.settings.DebugSettings;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.base.single.SectionPageFragment;
import com.prinorix.ui.utils.adapter.SlidePagerAdapter;
import com.prinorix.ui.view.custom.FixedSpeedScroller;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SliderRowFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * The 5000 ms fallback is used when the configured interval is missing or zero.
     */
    private static final int DEFAULT_AUTO_FLIP_TIMER = 5 * 1000;

    protected ViewPager pager;
    /**
     * Moves one page forward with animation. Because of the padding, moving past the last real
     * item lands on the copy of the first, which the idle handler then swaps for the real one.
     */
    protected Runnable mAutoFlipRunnable;
    private Handler mAutoFlipHandler;

    protected SlidePagerAdapter adapter;

    protected static final String PARAM_ROW = "param_row";
    private Row row;

    public static SliderRowFragment newInstance(Row row) {
        SliderRowFragment fragment = new SliderRowFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_ROW, row);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            row = (Row) getArguments().getSerializable(PARAM_ROW);
        }

        setUpAutoFlipHandler();
    }

    private void setUpAutoFlipHandler() {
        // Uses the main looper so the runnable changes the pager on the UI thread.
        mAutoFlipHandler = new Handler(Looper.getMainLooper());
        mAutoFlipRunnable = () -> {
            if (pager != null) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        };
    }

    private void restartAutoFlipHandler() {
        // Configuration gives seconds. For example, 8 becomes 8000 ms, while 0 or no constants
        // gives 5000 ms.
        long autoAdvanceInterval = constants.map(Constants::getSliderAutoAdvanceInterval)
                .filter(interval -> interval != 0)
                .map(TimeUnit.SECONDS::toMillis)
                .orElse((long) DEFAULT_AUTO_FLIP_TIMER);

        // Removing first means at most one advance is pending, and every call restarts the full
        // countdown.
        mAutoFlipHandler.removeCallbacks(mAutoFlipRunnable);
        // If the row does not auto-advance, the call only clears the pending advance.
        if ((row != null) && row.getAutoAdvance()) {
            mAutoFlipHandler.postDelayed(mAutoFlipRunnable, autoAdvanceInterval);
        }
    }

    protected void loadData() {
        showProgress();

        if(App.graph().requestExecutor() != null && row != null) {
            App.graph()
                    .requestExecutor()
                    .loadDataAsync(
                            row,
                            0,
                            this::onDataReceived);
        }
    }

    private void onDataReceived(ContentResponseContainer<CODESContentObject> responseContainer) {
        try {
            hideProgress();
            List<CODESContentObject> objects = responseContainer.getData().getObjects();

            if (objects.size() > 0) {
                // The debug test cell goes in before padding, so it takes part in the loop like a
                // real item.
                DebugSettings.get().getTestCellItem()
                        .ifPresent(testCellItem -> objects.add(0, testCellItem));

                //add last to first and first to last to form a loop
                CODESContentObject realFirstItem = objects.get(0);
                CODESContentObject realLastItem = objects.get(objects.size() - 1);

                // For example, [A, B, C] becomes [C, A, B, C, A], and the real pages are indices 1
                // to 3. A single item [A] becomes [A, A, A].
                objects.add(0, realLastItem); // add last to first
                objects.add(realFirstItem);  // add first to last

                swap(responseContainer.getData().getObjects());
                // adapter is still null when swap returned early because the fragment was not
                // added, and that counts as empty.
                checkEmptyResult(adapter == null || adapter.getCount() == 0);
            } else {
                if (row != null) {
                    Timber.w("list objects for '%s' is empty", row.getEndpoint());
                }
                checkEmptyResult(true);
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
            checkEmptyResult(true);
        }
    }

    private void checkEmptyResult(boolean isEmpty) {
        if (getView() != null) {
            // The whole fragment view is hidden when there is nothing to show.
            CODESViewUtils.setVisibility(getView(), isEmpty ? View.GONE : View.VISIBLE);
        }

        // The parent section page is told whether this row has content.
        if (getParentFragment() instanceof SectionPageFragment) {
            ((SectionPageFragment) getParentFragment()).checkIfNotEmpty(!isEmpty);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewPager(view);
        // Animated page changes, including auto-advance, take 1000 ms. The scroller is replaced
        // here, before any data arrives.
        setScrollSpeed(1000);
        loadData();
    }

    @Override
    public void onDestroyView() {
        if (pager != null) {
            // Detaching the adapter releases its pages when the view goes away, while the fragment
            // itself may live on.
            pager.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void initViewPager(View view) {
        pager = view.findViewById(R.id.horizontal_pager);
        if (pager != null) {
            // Keeps a 16:9 ratio, but the division happens first. A width of 1080 gives 1080 / 16
            // = 67, then 67 * 9 = 603, not 607.
            int imageHeight = getSliderWidth() / 16 * 9;
            pager.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    imageHeight));
        }
    }

    protected int getSliderWidth() {
        // This is the full display width from system resources, not the fragment's measured width.
        // Subclasses can override it.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Before data arrives the adapter is null, and swap starts the timer instead.
            restartAutoFlipHandler();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAutoFlipHandler != null && mAutoFlipRunnable != null) {
            mAutoFlipHandler.removeCallbacks(mAutoFlipRunnable);
        }
    }

    public void setScrollSpeed(int duration) {
        try {
            // Reflection replaces ViewPager's private scroller so page changes take a fixed
            // duration. If the field cannot be found or set, the error is printed and the default
            // scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
            scroller.setFixedDuration(duration);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void swap(List<CODESContentObject> list) {
        Timber.d("swap " + getActivity() + " " + isAdded() + " " + this);
        // When the fragment is detached, the previous adapter and timer are left as they were.
        if (!isAdded()) {
            return;
        }

        Timber.d("swap1111");
        adapter = getViewPagerAdapter(list);

        if (pager != null && adapter != null) {
            try {
                pager.setAdapter(adapter);
                // Index 1 is the first real item. Setting it without animation, before the
                // listener is attached, means no selection callback fires for this positioning.
                pager.setCurrentItem(1, false);
                pager.setOnPageChangeListener(this);

                // Started explicitly here because no onPageSelected call comes from the initial
                // setCurrentItem.
                restartAutoFlipHandler();

            } catch (IllegalStateException | NullPointerException ignored) {
            }
        }
    }

    protected SlidePagerAdapter getViewPagerAdapter(List<CODESContentObject> list) {
        return new SlidePagerAdapter(getChildFragmentManager(), list);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //when idle on a looping copy at either end, jump to the matching real page
        if (state == 0) {
            setScrollSpeed(1000);

            int currentItem = pager.getCurrentItem();
            // This is the index of the last real page. With five entries it is 3, so index 0, the
            // copy of C, jumps to 3, and index 4, the copy of A, jumps to 1.
            int lastItem = pager.getAdapter().getCount() - 2;

            if (currentItem == 0) {
                pager.setCurrentItem(lastItem, false);
            } else if (currentItem > lastItem) {
                pager.setCurrentItem(1, false);
            }
        } else if (state == 1) {
            // State 1 is dragging. A short 100 ms duration makes a finger-driven settle quick, and
            // the idle branch restores 1000 ms afterwards.
            setScrollSpeed(100);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Every page change resets the countdown, so after a manual swipe the next auto-advance
        // waits a full interval.
        restartAutoFlipHandler();
    }

    @Override
    public void onClick(View view) {
        int currentItem = pager.getCurrentItem();
        if (adapter != null) {
            // A padding copy at index 0 or at the end is the same object as its real page, so a
            // tap opens the same content either way.
            CODESObject object = adapter.getObject(currentItem);
            if (object != null) {
                Timber.d("route");
                checkIsPremiumAndOpen((CODESContentObject) object);
            }
        }
    }

    protected void checkIsPremiumAndOpen(CODESContentObject object) {
        // Premium content for a non-premium user is gated. A user with no user name gets the login
        // prompt, and a logged-in user gets the premium upsell. Everyone else opens the item
        // directly.
        if (object.isPremium() && !UserInfoLiveData.isPremiumUser()) {
            if (TextUtils.isEmpty(UserInfoLiveData.getUserName())) {
                DialogUtils.showLoginAlert(getActivity(), R.string.play_registered_only_description, R.string.event_locked_alert, (dialog, which) -> {
                    AnalyticsManager.logEvent(R.string.event_locked_alert, "Alert", "Login/Register");
                    redirectToNav("loginregister");
                });
            } else {
                showAlertWithPremiumPrompt(getActivity(), object);
            }
        } else {
            openObject(object);
        }
    }

    private void showAlertWithPremiumPrompt(Activity activity, CODESObject object) {
        DialogUtils.showAlert(activity,
                R.string.hey,
                R.string.play_premium_only_description,
                R.string.learn_more,
                (dialog, which) -> {     //OK
                    AnalyticsManager.logEvent(R.string.event_locked_alert, "Alert", "Learn More");
                    // Learn More goes to the premium screen, and Cancel only closes the dialog.
                    RoutingManager.routeToNav("premium");
                },
                R.string.cancel,
                (dialog, which) -> { //Cancel
                    AnalyticsManager.logEvent(R.string.event_locked_alert, "Alert", "Cancel");
                    dialog.cancel();
                }
        );
    }

    protected void openObject(CODESContentObject object) {
        Timber.d("openObject");
        // Opening is delegated to the routing manager, which decides the destination from the
        // object. Subclasses can override this to open items differently.
        RoutingManager.route(object);
    }
}
