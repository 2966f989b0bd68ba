/*
 * Base fragment that gives screens a common set of UI helpers: a progress spinner looked up by id,
 * soft-keyboard control, and back-stack and routing actions. Each helper checks first that the
 * fragment is attached or hosted by the expected activity, and does nothing otherwise. Theme and
 * constants are read from ConfigurationManager when the fragment object is constructed.
 */
package com.prinorix.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.utils.CODESViewUtils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment {

    /**
     * Stays null when the inflated layout has no view with the id R.id.progress.
     */
    protected ProgressBar progressBar;
    /**
     * These are evaluated as field initialisers, so they reflect the configuration at construction
     * time, not at each view creation.
     */
    protected Optional<Theme> theme = ConfigurationManager.getTheme();
    protected Optional<Constants> constants = ConfigurationManager.getConstants();

    protected void showProgress() {
        CODESViewUtils.setVisibility(progressBar, View.VISIBLE);
    }

    protected void hideProgress() {
        CODESViewUtils.setVisibility(progressBar, View.GONE);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress);
        if (progressBar != null) {
            // LightingColorFilter multiplies each pixel by BLACK, which zeroes the RGB channels,
            // and then adds WHITE, so the spinner draws pure white and keeps its own alpha.
            progressBar.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(Color.BLACK, Color.WHITE));
        }
    }

    /**
     * Toggles the soft keyboard through the activity's input method service with SHOW_FORCED.
     * Nothing happens once the fragment has no activity.
     */
    protected void showKeyboard(@Nullable final EditText editText) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }
        }
    }

    protected void hideKeyboard() {
        if (getActivity() != null) {
            // Hiding needs a window token, so nothing is hidden when no view in the activity
            // currently has focus.
            View view = getActivity().getCurrentFocus();
            if (null != view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    protected Optional<FragmentManager> getParentFragmentManagerSafely() {
        // getParentFragmentManager throws IllegalStateException on a detached fragment, so the
        // empty Optional is returned instead.
        return isAdded()
                ? Optional.of(getParentFragmentManager())
                : Optional.empty();
    }

    protected void popBackStackSafely() {
        // popBackStack only queues the pop. On TV the rows-updated event is posted even when the
        // fragment was not added and nothing was popped.
        getParentFragmentManagerSafely().ifPresent(FragmentManager::popBackStack);
        if (Common.isTV()) {
            EventBus.getDefault().post(new RowsDataUpdatedEvent());
        }
    }

    public void redirect(final String route) {
        RoutingManager.route(route);
    }

    public void redirectToNav(@Nullable final String route) {
        RoutingManager.routeToNav(route);
    }

    /**
     * The child fragment is opened only when the host is a CODESMainActivity. Under any other
     * activity the call silently does nothing.
     */
    protected void openAsChild(Fragment fragment, String tag) {
        if (getActivity() instanceof CODESMainActivity) {
            ((CODESMainActivity) getActivity()).openAsChildFragment(fragment, tag);
        }
    }

    protected void popBackStackInCurrentSection() {
        if (getActivity() instanceof CODESMainActivity) {
            ((CODESMainActivity) getActivity()).popBackStackInCurrentSection();
        }
    }
}
