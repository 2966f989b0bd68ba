/*
 * Keeps a fixed, ordered list of views and leaves only the selected one focusable, tracked by
 * focusIndex. All views start non-focusable and share one focus listener and one
 * KeyNavigationDispatcher. By default, up and down keys step backward and forward through the list
 * with wrap-around. A move makes the target focusable and requests focus on it, and makes the
 * previous view non-focusable again. When a listed view gains focus some other way, the index is
 * resynced to that view.
 */
package com.prinorix.tv.util;

import android.view.View;
import android.widget.TextView;

import com.prinorix.ui.view.custom.CodesFieldLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import timber.log.Timber;

public class KeyNavigator {

    private final KeyNavigationDispatcher dispatcher;
    private final List<View> focusableViews;
    /**
     * Index into focusableViews of the view last given focus; it starts at 0 even though no view
     * is focusable yet.
     */
    private int focusIndex = 0;

    public KeyNavigator(Collection<? extends View> views) {
        this.focusableViews = new ArrayList<>();
        // The default callback holds this navigator, so up and down keys call back into it;
        // setKeyNavigationCallback can replace it.
        this.dispatcher = new KeyNavigationDispatcher(new KeyNavigatorDefaultCallback(this));

        focusableViews.addAll(views);

        for (View view : focusableViews) {
            // Views can receive focus only after setFocusToView selects them.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setOnFocusChangeListener(this::onFocusChanged);
            view.setOnKeyListener(dispatcher);
        }
    }

    public KeyNavigationDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setKeyNavigationCallback(KeyNavigationCallback callback) {
        dispatcher.setCallback(callback);
    }

    /**
     * Lets views outside the list report focus changes too; such a view gets index -1 in
     * onFocusChanged and is ignored.
     */
    public void setAsFocusHandler(View view) {
        view.setOnFocusChangeListener(this::onFocusChanged);
    }

    public void setAsKeyListener(View view) {
        view.setOnKeyListener(dispatcher);
    }

    private void onFocusChanged(View view, boolean focused) {
        // An event for the already selected view needs no resync.
        if (view == focusableViews.get(focusIndex)) {
            return;
        }

        Timber.i("onFocusChanged: " + getViewText(view));

        if (focused) {
            // This local shadows the field; -1 means the view is not in the list.
            int focusIndex = getFocusIndexByView(view);
            if (focusIndex >= 0) {
                Timber.i("updated real focus to %1$d", focusIndex);
                setFocusToView(focusIndex);
            }
        }

    }

    private int getFocusIndexByView(View view) {
        return focusableViews.indexOf(view);
    }

    /**
     * Used for log output: the text of a TextView, the hint of a CodesFieldLayout, otherwise the
     * class's simple name.
     */
    public static String getViewText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof CodesFieldLayout) {
            return ((CodesFieldLayout) view).getEditText().getHint().toString();
        }
        return view.getClass().getSimpleName();
    }

    public void setFocusToView(View view) {
        int focusIndex = getFocusIndexByView(view);
        if (focusIndex < 0) {
            throw new NoSuchElementException("view " + view + " was not found in focusable views list");
        }
        setFocusToView(focusIndex);
    }

    /**
     * An out-of-range index only logs a warning and leaves focusIndex unchanged.
     */
    public void setFocusToView(int newIndex) {
        if (newIndex != focusIndex) {
            focusableViews.get(focusIndex).setFocusable(false);
        }
        if (newIndex >= 0 && newIndex < focusableViews.size()) {
            focusIndex = newIndex;
            View view = focusableViews.get(focusIndex);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            Timber.i("setting focus to '%1$s'[%2$d]", getViewText(view), newIndex);
            // A CodesFieldLayout receives focus through requestEditTextFocus instead of
            // requestFocus on the layout.
            if (view instanceof CodesFieldLayout) {
                ((CodesFieldLayout) view).requestEditTextFocus();
            } else {
                view.requestFocus();
            }
        } else {
            Timber.w("requested focus to invalid view newIndex " + newIndex);
        }
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter the navigation order.
     */
    public List<View> getFocusableViews() {
        return focusableViews;
    }

    public void switchToPreviousFocusableView() {
        // Wraps from the first view to the last: with 3 views and focusIndex 0 the base becomes 3,
        // so index 2 is chosen.
        int focusIndex = this.focusIndex > 0 ? this.focusIndex : focusableViews.size();
        setFocusToView(focusIndex - 1);
    }

    public void switchToNextFocusableView() {
        // Wraps from the last view to the first: with 3 views and focusIndex 2, 3 is not below 3,
        // so index 0 is chosen.
        int focusIndex = this.focusIndex + 1 < focusableViews.size() ? this.focusIndex + 1 : 0;
        setFocusToView(focusIndex);
    }

    public static class KeyNavigatorDefaultCallback extends DefaultKeyNavigationCallback {
        private final KeyNavigator navigator;

        public KeyNavigatorDefaultCallback(KeyNavigator navigator) {
            this.navigator = navigator;
        }

        /**
         * Both overrides consume the key by returning true; other keys fall back to the false of
         * DefaultKeyNavigationCallback.
         */
        @Override
        public boolean onNavigationDown(View focusedView) {
            navigator.switchToNextFocusableView();
            return true;
        }

        @Override
        public boolean onNavigationUp(View focusedView) {
            navigator.switchToPreviousFocusableView();
            return true;
        }
    }
}
