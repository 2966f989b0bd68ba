/*
 * Base for cue screens that bind to the playback service while resumed. On connect it takes the
 * CueService from the binder, calls its bind and marks bound. It then calls attachContent when a
 * cue is already playing, or initContent otherwise; both default to updateContent, which
 * subclasses supply. Binding happens on every onResume and unbinding on every onPause, so bound is
 * true only between a connection and the next pause.
 */
package com.prinorix.playback.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.playback.helpers.PlaybackServiceImpl;
import com.prinorix.playback.service.CueService;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

public abstract class BaseCueFragment extends BasePagerSectionFragment {

    protected CueService cuesService;
    protected TextView promptView;
    protected ImageView backButton;
    protected boolean smallBackButtonEnabled;

    protected boolean bound = false;

    /**
     * The binder is cast to PlaybackServiceImpl.PlayerBinder, so the service must return that
     * type. bound is set before the content callbacks run, so code they call can use the service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlaybackServiceImpl.PlayerBinder binder = (PlaybackServiceImpl.PlayerBinder) service;
            cuesService = binder.getService();
            cuesService.bind();
            bound = true;
            if (cuesService.isCuePlaying()) {
                attachContent();
            } else {
                initContent();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cuesService keeps its reference after a disconnect, so callers check bound as well.
            bound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a theme, the small back button stays off.
        smallBackButtonEnabled = theme.map(Theme::isVideoSmallBackButtonEnabled).orElse(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        promptView = view.findViewById(R.id.promptButton);
        backButton = view.findViewById(R.id.close_button);

        backButton.setAlpha(0.5f);
        theme.map(t -> t.getAppBackground(getContext())).ifPresent(filename -> Utils.setBackground(view.getContext(), view, filename));
        Utils.applyFont(promptView, fontManager.getPrimaryFont(), textColor);
        promptView.setBackgroundColor(appColor);
        CODESViewUtils.setMarginsStartEnd(promptView, edgeMarginPx);
        promptView.setOnClickListener(this::onClickPrompt);
        // A tap closes playback only when the parent is a PlaybackFragment; otherwise it does
        // nothing.
        backButton.setOnClickListener(view1 -> {
            if (getParentFragment() instanceof PlaybackFragment) {
                ((PlaybackFragment) getParentFragment()).cancel();
            }
        });
        CODESViewUtils.applyPressedEffect(backButton);
    }

    protected boolean isDisabledFreeToPlay() {
        return false;
    }

    protected abstract void updateContent();

    protected abstract void onClickPrompt(View view);

    protected void closeCue() {
        // Completion is reported only while connected; cancel below likewise saves state only when
        // bound.
        if (bound) {
            cuesService.onCompletedCue();
        }
    }

    public void cancel() {
        if (cuesService != null && bound) {
            cuesService.saveStates();
        }
    }

    private static Intent getVideoServiceIntent(Context c) {
        return new Intent(c, PlaybackServiceImpl.class);
    }

    private void bindPlaybackService() {
        if (getActivity() != null) {
            getActivity().bindService(getVideoServiceIntent(getActivity()), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindPlaybackService();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service's own unbind pairs with the bind made on connect and is skipped if no
        // connection came. unbindService undoes the bindService made in onResume. bound is cleared
        // even when there is no activity.
        if (getActivity() != null) {
            if (bound) {
                cuesService.unbind();
            }
            getActivity().unbindService(connection);
        }
        bound = false;
    }

    protected void attachContent() {
        updateContent();
    }

    protected void initContent() {
        updateContent();
    }
}
