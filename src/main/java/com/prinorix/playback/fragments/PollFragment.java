/*
 * Shows a poll cue during playback, using the poll held as the first package of the service's
 * current sync cue. The cue's texts fill the title, subtitle and prompt, and while no choice is
 * picked a poll section is fetched and shown as a pager in a child fragment. Choices arrive as
 * EventBus events that reveal the prompt button, and a click on it sends or stores a vote before
 * routing, showing a result overlay or closing the cue. Events are only received between onResume
 * and onPause, and an UpdateParentEvent swaps the poll and redraws it without a new request.
 */
package com.prinorix.playback.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Poll;
import com.prinorix.entity.cues.PollChoice;
import com.prinorix.entity.cues.additional.PollSubmission;
import com.prinorix.event.PollChoiceSelectedEvent;
import com.prinorix.event.UpdateParentEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.CODESPagerFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class PollFragment extends BaseCueFragment {
    public static final String TAG = "PollFragment";


    private Poll poll;
    /**
     * Stays null until a PollChoiceSelectedEvent arrives. While it is null, updateContent requests
     * the poll section; once set, later updates only refresh the texts.
     */
    private PollChoice selectedPollChoice = null;

    private TextView titleView;
    private TextView subTitleView;

    private View completionView;
    private ImageView stateOverlayView;
    /**
     * Read from the theme in onCreate and false when there is no theme. Only consulted when the
     * prompt is clicked with no usable choice.
     */
    protected boolean showResultsPollStateOverlay;

    public static PollFragment newInstance() {
        return new PollFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showResultsPollStateOverlay = theme.map(Theme::showResultsPollStateOverlay).orElse(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cue_poll, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.view_title);
        subTitleView = view.findViewById(R.id.view_subtitle);
        completionView = view.findViewById(R.id.completionView);

        stateOverlayView = view.findViewById(R.id.stateOverlayImage);
        // Overlay width is 70% of the full screen width from the system display metrics, for
        // example 1080 px gives 756 px. It is set here, before the first layout pass.
        stateOverlayView.getLayoutParams().width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.70f);

        FontManager.Font boldFont = App.graph().fontManager().getPrimaryFont();
        FontManager.Font regFont = App.graph().fontManager().getPrimaryFont();

        titleView.setTypeface(boldFont.getTypeFace());
        // Title size is 1.25 times the font size, cut to a whole sp value: 18 becomes 22.5 and
        // then 22.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (boldFont.getSize() * 1.25));
        titleView.setTextColor(textColor);
        // Half the edge margin on each side, and a top margin of the edge margin plus 30 dp.
        CODESViewUtils.setMargins(titleView, (edgeMarginPx/2),  edgeMarginPx + Utils.convertDpToPixels(30), (edgeMarginPx/2), 0);

        subTitleView.setTypeface(boldFont.getTypeFace());
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, regFont.getSize());
        subTitleView.setTextColor(Utils.adjustAlpha(textColor, 0.80f));
    }

    @MainThread
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemSelected(@NonNull PollChoiceSelectedEvent event) {
        // The choice is stored before the visibility check, so a later pick replaces an earlier
        // one even when the prompt is already showing.
        selectedPollChoice = event.getPollChoice();

        // Skip if the prompt view is already visible
        if (promptView.getVisibility() == View.VISIBLE)
            return;

        // The animation needs a context from the view. Without a view, the prompt keeps its
        // current visibility.
        if (getView() != null) {
            promptView.setVisibility(View.VISIBLE);
            promptView.startAnimation(AnimationUtils.loadAnimation(getView().getContext(), R.anim.slide_up));
        }
    }

    /**
     * Uses the default thread mode, so it runs on the thread that posts the event, unlike
     * onItemSelected.
     */
    @Subscribe
    public void onPollUpdated(@NonNull UpdateParentEvent event) {
        Cue syncCue = cuesService.getCurrentSyncCue();

        // Only reacts while the current sync cue is a poll cue with at least one package.
        if (syncCue == null || !"poll".equals(syncCue.getCueType()) || syncCue.getPackages().isEmpty())
            return;

        // The cast throws ClassCastException if the event's parent is not a CODESContentObject.
        CODESContentObject parent = (CODESContentObject) event.getParent();

        if (parent.equals(syncCue.getPackages().get(0)))
            return;

        // The new poll replaces the cue's first package in place, so updatePollUI and later calls
        // to updateContent read it from there.
        syncCue.getPackages().set(0, parent);

        // False, so only the texts are refreshed and no section request is sent.
        updatePollUI(false);
    }

    @Override
    protected void onClickPrompt(View view) {
        // Without a poll, a choice or either id, no vote is made. Finishing with null may show the
        // state overlay or close the cue.
        if (poll == null || selectedPollChoice == null || TextUtils.isEmpty(poll.getPrimaryId()) || TextUtils.isEmpty(selectedPollChoice.getPrimaryId())) {
            finishPollChoiceSelected(null);
            return;
        }
        Video video = null;
        // Video stays null unless the service is bound, and the submission is then built without
        // it.
        if (bound) {
            video = cuesService.getCurrentVideo();
        }

        final PollSubmission submission = new PollSubmission(poll, selectedPollChoice, video);

        Long seconds = VideoServiceLiveData.instance().getFreeToPlaySecondsToWait();
        // Stored rather than sent when the poll needs premium, the user is not premium, and
        // free-to-play cannot cover the vote. That is the case when it is disabled for this poll,
        // not allowed for the video, or the wait value is missing or at least zero. A wait of 120
        // queues the vote, and only a negative wait sends it. Stored submissions are checked again
        // by ProductOfferingFragment after a purchase or when its timer ends.
        if(poll.requirePremium()
                && !UserInfoLiveData.isPremiumUser() && ( poll.isDisableFreeToPlay() || !VideoServiceLiveData.instance().freeToPlayAllowed(video) || seconds == null || seconds >= 0)
        ) {
            // Save poll submission if product required but not available for use
            ContentManager.getInstance().addPollSubmissions(submission);
        } else {
            // Send request if no product gate or product is present
            ContentManager.getInstance().sendVoteRequest(submission);
        }
        finishPollChoiceSelected(selectedPollChoice);
    }

    /**
     * Checks in order: the choice's link, then its first package, then the state overlay (null
     * choice only), and closes the cue otherwise. A choice with neither link nor package skips the
     * overlay check and closes.
     */
    private void finishPollChoiceSelected(@Nullable PollChoice choice) {
        if (choice != null) {
            if (!TextUtils.isEmpty(choice.getLink())) {
                AnalyticsManager.logEvent(R.string.event_poll_route_link);
                RoutingManager.route(choice.getLink());
                return;
            } else if (!choice.getPackages().isEmpty() && choice.getPackages().get(0) != null) {
                AnalyticsManager.logEvent(R.string.event_poll_route_object);
                //noinspection ConstantConditions
                RoutingManager.route((CODESContentObject) choice.getPackages().get(0));
                return;
            }
        } else if(showResultsPollStateOverlay && poll != null && poll.isMode("results") && poll.isType("correct_answer") && (poll.isState("completed") || poll.isState("failed"))) {
            showStateOverlay(poll.getPollState());
            return;
        }

        closeCue();
    }

    @Override
    public void cancel() {
        super.cancel();
        AnalyticsManager.logEvent(R.string.event_poll_cancelled);
    }

    private void showStateOverlay(String state) {
        completionView.setVisibility(View.VISIBLE);

        // The drawable is looked up by name from the state, so "completed" asks for
        // gamification_banner_completed. If none is found, the image view keeps its current image.
        Drawable overlayDrawable = Utils.getDrawableByName(getContext(), String.format("gamification_banner_%s", state));

        if(overlayDrawable != null) {
            stateOverlayView.setImageDrawable(overlayDrawable);
        }

        com.prinorix.utils.AnimationUtils.scaleDown(stateOverlayView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Closes the cue 1500 ms after the scale-down animation ends, on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> closeCue(), 1500);
            }
        });
    }

    @Override
    protected void updateContent() {
        Timber.d("update content");
        // Nothing is shown until the service is bound. updateContent is then called again and does
        // the work.
        if (!bound) {
            return;
        }
        AnalyticsManager.logEvent(R.string.event_poll_loaded);

        // Requests the section only while no choice has been picked.
        updatePollUI(selectedPollChoice == null);
    }

    /**
     * Returns early when there is no sync cue or it has no packages. The cast throws if the first
     * package is not a Poll.
     */
    private void updatePollUI(final boolean makeRequest) {
        Cue syncCue = cuesService.getCurrentSyncCue();

        if (syncCue == null || syncCue.getPackages().isEmpty()) {
            return;
        }

        poll = (Poll) syncCue.getPackages().get(0);
        titleView.setText(poll.getName());
        subTitleView.setText(poll.getDescription());
        promptView.setText(poll.getPrompt());
        if (makeRequest) {
            sendRequest(poll);
        }
        // In "results" mode the prompt button is shown at once, so it can be clicked with no
        // choice. That click goes through finishPollChoiceSelected(null).
        if ("results".equals(poll.getPollMode())) {
            promptView.setVisibility(View.VISIBLE);
        }
    }

    private void sendRequest(Poll poll) {
        showProgress();

        Video video;
        String currentContentId = null;
        String currentContentTypeName = null;
        // Content id and type name are only sent when the service is bound and has a current
        // video. Otherwise both stay null.
        if (bound && (video = cuesService.getCurrentVideo()) != null) {
            currentContentId = video.getPrimaryId();
            currentContentTypeName = video.getType().getTypename();
        }

        // The answer comes back through onDataReceived, which hides the progress shown above.
        App.graph().apiClient().getPollSection(poll.getPrimaryId(), poll.getPollMode(), currentContentId, currentContentTypeName, this::onDataReceived);
    }

    private void onDataReceived(@NonNull ResponseContainer<SectionContent> data) {
        try {
            // getData may throw DataRequestException, which is only logged. The finally block
            // hides the progress in every case.
            Section section = data.getData();

            if (section != null) {
                // Stored in the inherited field even when the section has no items.
                this.section = section;

                // The pager is only swapped in when the section has items and the fragment is
                // still attached. An empty section keeps whatever was shown before. The commit may
                // come after the state was saved, and is then lost if the activity is restored.
                if (isAdded() && section.getItems() != null && !section.getItems().isEmpty()) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.columns_content, CODESPagerFragment.newInstance(section), "POLL")
                            .commitAllowingStateLoss();
                }

            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        } finally {
            hideProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means poll events reach this fragment only
        // while it is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }
}
