package com.prinorix.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.ui.view.custom.tv.TvSmoothScroller;

import timber.log.Timber;

/**
 * Abstract base for TV list screens that turns D-pad key events on the fragment's root view into
 * selection moves within the adapter. Subclasses must implement updateParentFooter, which is
 * called whenever the selection or focus changes.
 */
public abstract class TvListFragment extends BaseListFragment implements KeyNavigationCallback {

    /**
     * The dispatcher passes key events back to this fragment through the KeyNavigationCallback
     * methods below.
     */
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);
    protected boolean bannerEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing theme or banner setting counts as disabled.
        bannerEnabled = theme.map(Theme::isBannerEnabled).orElse(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after super so the view hierarchy and adapter wiring set up by the base class
        // already exist.
        setUpNavigation(view);
    }

    /**
     * Attaches the key listener that handles navigation on a TV.
     * @param view The view for this fragment. Will not receive D-PAD input if it is not focusable.
     */
    private void setUpNavigation(View view) {
        // A view that cannot take focus never receives D-pad key events, so the listener below
        // would stay silent.
        view.setFocusable(true);
        view.setOnKeyListener(navigationDispatcher);
        view.setOnFocusChangeListener((v, hasFocus) -> updateSelectedView(hasFocus));
    }

    /**
     * Mirrors the root view's focus onto the adapter's focused-row flag and redraws the selected
     * item. Does nothing while the adapter is null.
     */
    protected void updateSelectedView(boolean b) {
        if(adapter!=null) {
            Timber.d("onFocusChanged: " + b + " " + this);
            ((BaseItemsAdapter)adapter).setFocusedRow(b);
            int selectedItem = ((BaseItemsAdapter)adapter).getSelectedItemPosition();
            // notifyItemChanged throws IllegalStateException during a scroll or layout pass; the
            // redraw is skipped then rather than crashing.
            try {
                adapter.notifyItemChanged(selectedItem);
            } catch (IllegalStateException e) {
                Timber.d("updateSelectedView Scrolling, don't update");
            }

            // The footer is refreshed only on gaining focus, not on losing it.
            if (b) {
                updateParentFooter();
            }
        }
    }

    /**
     * Clicks through the view holder of the selected position. Nothing happens when that item is
     * not currently laid out, since there is then no itemView to pass on.
     */
    private void openSelectedItem(CODESContentObject item){
        if (recyclerView!=null&&adapter!=null
                && recyclerView.findViewHolderForLayoutPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition()) != null) {
            onAdapterItemClicked(recyclerView.findViewHolderForLayoutPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition()).itemView,item);
        }
    }

    public abstract void updateParentFooter();

    /**
     * Advances the selection and smooth-scrolls to the new position. Assumes adapter is a non-null
     * BaseItemsAdapter; unlike updateSelectedView there is no null check.
     */
    public void selectNextItem(){
        Timber.d("dpadRight: %s", this);
        ((BaseItemsAdapter)adapter).nextSelectedPosition();
        LinearSmoothScroller smoothScroller = new TvSmoothScroller(getContext());
        smoothScroller.setTargetPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition());
        // Posting defers the scroll to a later main-loop pass instead of starting it inside the
        // key-event callback.
        new Handler().post(() -> layoutManager.startSmoothScroll(smoothScroller));

        updateParentFooter();
    }

    /**
     * Same as selectNextItem, but moves the selection backwards.
     */
    public void selectPrevItem(){
        Timber.d("dpadLeft: %s", this);
        ((BaseItemsAdapter)adapter).prevSelectedPosition();
        Timber.d("currentITem: %s",((BaseItemsAdapter)adapter).getSelectedItemPosition());
        LinearSmoothScroller smoothScroller = new TvSmoothScroller(getContext());

        smoothScroller.setTargetPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition());
        new Handler().post(() -> layoutManager.startSmoothScroll(smoothScroller));



        updateParentFooter();
    }

    /**
     * Handles D-Pad Select presses.
     * Routes the selected item while linear video is playing, otherwise opens it.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onElementAction(View view) {
        CODESContentObject selectedItem = ((BaseItemsAdapter)adapter).getSelectedItem();
        // While linear video is playing, the item is routed instead of being opened through the
        // item click path.
        if(ConfigurationManager.isLinearVideo(PlayingContentLiveData.instance().getItem())){
            RoutingManager.route(selectedItem);
        }else{
            openSelectedItem(selectedItem);
        }

        // Always reports the event as handled, even when openSelectedItem finds no view holder.
        return true;
    }


    /**
     * Handles D-Pad Select long-presses. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onElementActionLongPress(View view) {
        return false;
    }

    /**
     * Handles back navigation. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onNavigationBack(View view) {
        return false;
    }

    /**
     * Handles up navigation. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onNavigationUp(View view) {
        return false;
    }

    /**
     * Handles down navigation. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onNavigationDown(View view) {
        return false;
    }


    /**
     * Handles right navigation. Moves the selection to the next item.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onNavigationRight(View view) {
        selectNextItem();
        return true;
    }

    /**
     * Handles left navigation. Moves the selection to the previous item.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onNavigationLeft(View view) {
        selectPrevItem();
        return true;
    }

    /**
     * Handles presses of the captions button. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onCaptionsPressed(View view) {
        return false;
    }

    /**
     * Handles presses of the audio track button. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onAudioTrackPressed(View view) {
        return false;
    }

    /**
     * Handles presses of the menu button. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onActionMenu(View view) {
        return false;
    }

    /**
     * Handles presses of the play/pause button. Not handled here.
     * @param view The view that notified the key listener.
     * @return Whether or not the callback handled the event.
     */
    @Override
    public boolean onActionPlayPause(View view) {
        return false;
    }
}
