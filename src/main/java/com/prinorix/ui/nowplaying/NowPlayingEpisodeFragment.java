/*
 * Drives a remote-playback screen for one video episode, with all playback going through the
 * shared stream manager in RadioHolder, which onCreate forces to be a TVManager. While
 * connectSDKManager reports playback on the TV app, the screen sends text commands and polls once
 * a second, and setRemoteContent draws the JSON state it is given. Otherwise it starts the stream
 * itself and follows the TVStateObserver callbacks for state, position and volume. Cue-based ads
 * are coordinated with ContentManager: the pre-roll runs before the stream starts, mid-rolls are
 * checked as the position advances, and the post-roll runs on completion. AdsActivity shows the
 * ads, and its result comes back through onActivityResult. Completion or a skip saves progress,
 * reports views or autoplays, and can open the suggestion screen before closing.
 */
package com.prinorix.ui.nowplaying;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.TVStateObserver;
import com.prinorix.tv.TVManager;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.ui.video.VideoSuggestionActivity;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.video.PlaybackProgressTracker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as three listeners at once: TVStateObserver for stream callbacks, the click handler for the
 * four transport buttons, and ContentManager's cue listener for ad flow.
 */
public class NowPlayingEpisodeFragment extends BaseNowPlayingFragment implements
        TVStateObserver, View.OnClickListener,
        ContentManager.OnCuesListener {

    /**
     * Picked by startStream from a substring of the playback URL; HLS is the fallback when neither
     * ".mp4" nor ".mp3" appears.
     */
    private static final String MIME_TYPE_MP3 = "audio/mp3";
    private static final String MIME_TYPE_M3U8 = "application/x-mpegurl";
    private static final String MIME_TYPE_MP4 = "video/mp4";
    /**
     * Current episode, set by setUpNewEpisode or reopenEpisode and reset to null by clear; several
     * handlers do nothing while it is null.
     */
    private Video episode;
    /**
     * Carried forward unchanged to the next or previous episode in onNextContentLoaded; it is null
     * when the episode came from the fragment arguments.
     */
    private String parentId;
    /**
     * Kept in step with state callbacks and the remote "is_playing" field; the ad handlers use it
     * to choose between pausing with toggleStream and stopping the stream.
     */
    private boolean isPlaying;
    /**
     * Used as the bar position when updateInfoUI redraws a local episode; it is reset to 0 when
     * playback completes.
     */
    private long currentProgress;

    private static final String PARAM_EPISODE = "param_episode";
    /**
     * True from the moment the user grabs the progress thumb until release, so onPositionChanged
     * does not drag the thumb back under the finger.
     */
    private boolean isUserSeeking = false;
    /**
     * Copied from the episode only on the local-playback path; together with Common.DISABLE_ADS it
     * gates every cue check.
     */
    private boolean hasCues = false;
    /**
     * Set only when a mid-roll pauses a playing stream, so onResume knows to toggle playback back
     * on after the ad screen returns.
     */
    private Boolean videoPausedForAds = false;
    /**
     * Reported as the elapsed-time argument to incrementViews.
     */
    private float elapsedTimeSeconds = 0;

    /**
     * Assigned only when the TV manager reports volume capability, which is why onVolumeChanged
     * checks it for null.
     */
    private SeekBar volumeBar;

    /**
     * Bound to the main looper so the polling runnable and the UI changes it leads to run on the
     * UI thread.
     */
    Handler stateTimer = new Handler(Looper.getMainLooper());

    // polls the TV state every second while playing on the TV app
    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            sendTVStateCommand("retrieve");
            // Reposting from inside run keeps the loop alive; it ends only when removeCallbacks is
            // called in onDestroy, clear, or before a restart.
            stateTimer.postDelayed(stateRunnable, 1000L);
        }
    };

    /**
     * Publishes the episode to PlayingContentLiveData before the fragment exists and stores it as
     * a serializable argument that onViewCreated reads back.
     */
    public static Fragment newInstance(Video episode) {
        PlayingContentLiveData.instance().setCurrentItem(episode);
        Timber.d("newInstance");
        Fragment fragment = new NowPlayingEpisodeFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_EPISODE, episode);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With no arguments, onViewCreated falls back to reopenEpisode if RadioHolder still holds an
     * episode.
     */
    @SuppressWarnings("SameReturnValue")
    public static NowPlayingEpisodeFragment newInstance() {
        return new NowPlayingEpisodeFragment();
    }

    /**
     * Set when state 102 arrives; onAllCuesCompleted uses it to tell the end of a post-roll from
     * the end of a pre-roll or mid-roll.
     */
    private boolean videoCompleted;
    /**
     * Last rounded position passed to checkCues; starting at -1 lets the first position, even 0,
     * be checked.
     */
    private long lastPositionMs = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoCompleted = false;
        // Many later calls cast the stream manager to TVManager, so any other kind of manager is
        // disposed and replaced here, and a missing one is created.
        if (RadioHolder.getStreamManager() == null) {
            RadioHolder.setStreamManager(new TVManager(getContext()));
        } else if (!(RadioHolder.getStreamManager() instanceof TVManager)) {
            RadioHolder.getStreamManager().dispose(true);
            RadioHolder.setStreamManager(new TVManager(getContext()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the one-second poll and withdraws the item that newInstance published, so neither
        // outlives the fragment.
        stateTimer.removeCallbacks(stateRunnable);
        PlayingContentLiveData.instance().setCurrentItem(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes playback only when a mid-roll paused it; the flag is cleared either way, so a
        // plain resume does not toggle the stream.
        if (videoPausedForAds) {
            if (episode != null && RadioHolder.getStreamManager() != null) {
                RadioHolder.getStreamManager().toggleStream();
            }
        }
        videoPausedForAds = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_tv_remote, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bars and buttons are wired before any episode loads, because loading can trigger
        // callbacks that update them at once.
        setUpProgressBar();
        setUpVolumeBar();
        setUpButton((ImageView) view.findViewById(R.id.ui_media_controller_rewind),
                R.drawable.rewind_button);
        setUpButton((ImageView) view.findViewById(R.id.ui_media_controller_backward),
                R.drawable.previous_button);
        setUpButton((ImageView) view.findViewById(R.id.ui_media_controller_forward),
                R.drawable.next_button);

        // Arguments mean a fresh episode; otherwise the fragment reattaches to the episode in
        // RadioHolder, and with neither, no episode is loaded.
        if (getArguments() != null) {
            setUpNewEpisode((Video) getArguments().getSerializable(PARAM_EPISODE), null);
        } else if (RadioHolder.getCurrentEpisode() != null) {
            reopenEpisode();
        }
    }

    /**
     * Also used to swap the play and pause icons, so it is called on every state change; setting
     * the click listener again just replaces it. It returns quietly for a missing button or a
     * detached fragment.
     */
    @Override
    protected void setUpButton(ImageView button, int id) {
        if (button == null) {
            return;
        }
        if (getActivity() == null || !isAdded()) {
            return;
        }

        button.setImageResource(id);
        button.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(button);
    }

    /*
     * update title in screen
     */
    private void updateTitle() {
        // Stores the name in the inherited title and redraws the toolbar only when the view
        // exists, which makes it safe to call before view creation.
        if (episode != null) {
            Timber.d("updateTitle %s", episode.getName());
            title = episode.getName();
            View view = getView();
            if (view != null) {
                updateToolBar(view);
            }
        }
    }

    /*
     * set up progress bar
     */
    private void setUpProgressBar() {
        // The seek happens only on release, using the bar value in the same seconds unit that
        // onPositionChanged writes; dragging by itself changes nothing.
        SeekBar seekBar = (SeekBar) progressBar;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isUserSeeking = false;
                ((TVManager) RadioHolder.getStreamManager()).seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Builds the bar drawable from the theme's primary and secondary app colors.
     */
    @Override
    protected Drawable getProgressDrawable(Theme theme) {
        return DrawableUtils.generateProgressDrawable(theme.getAppColor(),
                theme.getAppSecondaryColor());
    }

    /**
     * Returns at once if there is no view yet. Otherwise it either wires a 0 to 100 volume slider
     * or hides its container.
     */
    public void setUpVolumeBar() {
        if (getView() == null) {
            return;
        }
        // The slider starts at 50, and a user move maps to a 0 to 1 volume; for example, progress
        // 75 sends 0.75f.
        if (((TVManager) RadioHolder.getStreamManager()).hasVolumeCapability()) {
            volumeBar = getView().findViewById(R.id.volume_progress_bar);
            volumeBar.setMax(100);
            volumeBar.setProgress(50);
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user moves are sent, so updates coming back through onVolumeChanged are
                    // not echoed to the device.
                    if (fromUser) {
                        ((TVManager) RadioHolder.getStreamManager()).setVolume((float)volumeBar.getProgress() / 100f);
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the layout space the container takes up.
            getView().findViewById(R.id.volume_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used when the screen opens without arguments; it rebuilds the UI from RadioHolder's episode
     * and either resumes TV polling or rebinds this fragment as observer of the running stream.
     */
    private void reopenEpisode() {
        Timber.d("reopenEpisode");
        episode = RadioHolder.getCurrentEpisode();
        updateTitle();
        updateInfoUI(false);
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            Timber.d("playing on tv");
            inactiveCount = 0;
            sendTVVideoCommand(RadioHolder.getCurrentEpisode().getId());
            // Removing before posting makes sure only one polling loop runs even if one was
            // already scheduled.
            stateTimer.removeCallbacks(stateRunnable);
            stateTimer.post(stateRunnable);
        } else {
            ((TVManager) RadioHolder.getStreamManager()).reconnectToStream(this);
        }
    }

    /**
     * Loads an episode from the arguments or from next/previous navigation; a null episode returns
     * early and leaves all state unchanged.
     */
    public void setUpNewEpisode(Video episode, String parentId) {
        Timber.d("setEpisode: %s", episode);
        if (episode == null) {
            return;
        }
        this.episode = episode;
        updateTitle();
        this.parentId = parentId;
        updateInfoUI(false);
        // Published before playback starts, so a later reopen of this screen can find the episode.
        RadioHolder.setCurrentEpisode(episode);

        if (App.graph().apiClient() != null && episode != null) {
            App.graph().apiClient().incrementVideoStart(episode);
        }

        // In TV mode the TV app plays the video and this screen only polls. Locally, an episode
        // with cues loads them first, and startStream then runs when ContentManager reports
        // onPreRollCompleted.
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            inactiveCount = 0;
            sendTVVideoCommand(RadioHolder.getCurrentEpisode().getId());
            stateTimer.removeCallbacks(stateRunnable);
            stateTimer.post(stateRunnable);
        } else {
            hasCues = episode.hasCues();
            if (hasCues && !Common.DISABLE_ADS) {
                ContentManager.getInstance().loadCues(this, true);
            } else {
                startStream(episode);
            }
        }
    }

    /**
     * Prefers the widescreen thumbnail as artwork and falls back to the plain thumbnail when it is
     * empty; a null URL starts nothing.
     */
    private void startStream(Video episode) {
        String backupArtworkUrl = episode.getThumbnailUrl();
        String artworkUrl = TextUtils.isEmpty(episode.getWidescreenThumbnailUrl()) ? backupArtworkUrl : episode.getWidescreenThumbnailUrl();
        String url = episode.getPlaybackUrl();
        // ".mp4" is tested first, so a URL like "a.mp4?x" gives MIME_TYPE_MP4, "b.mp3" gives
        // MIME_TYPE_MP3, and anything else, including a null URL, gives MIME_TYPE_M3U8.
        String mimeType = url != null && url.indexOf(".mp4") > -1 ? MIME_TYPE_MP4 : url != null && url.indexOf(".mp3") > -1 ? MIME_TYPE_MP3 : MIME_TYPE_M3U8;
        if (url != null) {
            ((TVManager)RadioHolder.getStreamManager()).startStream(episode.getPlaybackUrl(), mimeType, episode.getName(), episode.getDescription(), artworkUrl, this);
        }
    }

    /**
     * Renders one TV state reply holding optional "ad" and "video" objects, each with a "state". A
     * reply counts as inactive unless one of them is "active".
     */
    @Override
    public void setRemoteContent(JSONObject info) {
        Timber.d("setRemoteContent %s", info);
        try {
            // Each inactive reply raises inactiveCount and each active one resets it to 0. With
            // one poll a second, the eleventh inactive reply in a row closes the screen.
            boolean isInactive = true;

            // checking for ad
            if (info.has("ad")) {
                // An active ad hides the controls and shows a waiting message over the placeholder
                // artwork.
                JSONObject ad = (JSONObject) info.get("ad");
                if (ad.has("state") && ad.get("state") != null) {
                    // ad is active
                    if (ad.get("state").toString().equalsIgnoreCase("active")) {
                        isInactive = false;
                        setControlsVisible(false);
                        tvSongArtistName.setText(R.string.ad_playing_please_wait);
                        drawArtPlaceholder();
                    }
                }
            }

            // The video object is read after the ad object, so when both are active the video
            // branch wins and the controls end up visible.
            if (info.has("video")) {
                JSONObject video = (JSONObject) info.get("video");
                if (video.has("state") && video.get("state") != null) {
                    // video is active
                    if (video.get("state").toString().equalsIgnoreCase("active")) {
                        isInactive = false;
                        setControlsVisible(true);

                        //load and display image
                        String imgUrl = video.get("thumbnail_url").toString();
                        imageManager
                                .displayImageWithBorder(imgUrl, stationImage,
                                        R.drawable.square_placeholder);

                        if (stationImage.getLayoutParams() != null) {
                            int imageSize = (int) getActivity().getResources()
                                    .getDimension(R.dimen.radio_image_size);
                            stationImage.getLayoutParams().width = imageSize;
                            // Keeps a 16:9 frame; for example, an imageSize of 320 gives a height
                            // of 180.
                            stationImage.getLayoutParams().height = (int)(imageSize * 9.f/16.f);
                            stationImage.requestLayout();
                        }

                        //set text
                        tvSongName.setText(video.getString("name"));
                        tvSongArtistName.setText(video.getString("parent_name"));

                        tvSongName.setVisibility(View.VISIBLE);
                        tvSongAlbumName.setVisibility(View.GONE);

                        progressBar.setVisibility(View.VISIBLE);
                        tvProgressTime.setVisibility(View.VISIBLE);
                        tvTotalTime.setVisibility(View.VISIBLE);

                        // Values are parsed as doubles and truncated to whole seconds, so "123.9"
                        // becomes 123 on the bar and in the labels.
                        String duration = video.get("duration").toString();
                        //validate
                        if (duration.equalsIgnoreCase("nan") ||
                                duration.equalsIgnoreCase("infinity")
                                || duration.equalsIgnoreCase("false")) {
                            // Non-numeric durations reported by the TV fall back to 7200 seconds
                            // so parsing does not throw; any other non-numeric text still
                            // throws NumberFormatException, which this catch does not handle.
                            duration = "7200";
                        }
                        String progress = video.get("progress").toString();
                        //validate
                        if (progress.equalsIgnoreCase("nan") ||
                                progress.equalsIgnoreCase("infinity")
                                || progress.equalsIgnoreCase("false")) {
                            progress = "0";
                        }

                        // Max is set before progress so the progress value is not clamped against
                        // an old, smaller max.
                        progressBar.setMax((int) Double.parseDouble(duration));
                        tvProgressTime.setText(getDurationString((int) Double.parseDouble(progress)));
                        tvTotalTime.setText(getDurationString((int) Double.parseDouble(duration)));
                        progressBar.setProgress((int) Double.parseDouble(progress));

                        // Comparing the string form accepts both a JSON boolean true and the text
                        // "true", in any letter case.
                        if (video.get("is_playing").toString().equalsIgnoreCase("true")) {
                            setUpButton(playBtn, R.drawable.pause_button);
                            isPlaying = true;
                        } else {
                            setUpButton(playBtn, R.drawable.play_button);
                            isPlaying = false;
                        }
                    }
                }
            }

            // Inactive replies draw the loading state each time, so the screen keeps showing it
            // while the counter climbs.
            if (isInactive) {
                inactiveCount++;

                tvSongArtistName.setText(R.string.loading);

                //set default image
                drawArtPlaceholder();

                //if tv did not respond over than 10 seconds, close the screen
                if (inactiveCount > 10) {
                    // Runs when inactiveCount exceeds 10, that is, on the eleventh inactive reply
                    // in a row.
                    closeNowPlaying();
                }
            } else {
                inactiveCount = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * update information of UI
     */
    @Override
    public void updateInfoUI(boolean justStream) {
        Timber.d("updateInfoUI");
        // In TV mode the screen shows loading until setRemoteContent fills in real values; with no
        // episode it shows the same loading state.
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            setControlsVisible(false);
            tvSongArtistName.setText(R.string.loading);
            drawArtPlaceholder();
        } else if (episode != null) {
            setControlsVisible(true);

            String backupArtworkUrl = episode.getThumbnailUrl();
            String artworkUrl = TextUtils.isEmpty(episode.getWidescreenThumbnailUrl()) ? backupArtworkUrl : episode.getWidescreenThumbnailUrl();
            //load and display image
            imageManager
                    .displayImageWithBorder(artworkUrl, stationImage,
                            R.drawable.square_placeholder);

            if (stationImage.getLayoutParams() != null) {
                int imageSize = (int) getActivity().getResources()
                        .getDimension(R.dimen.radio_image_size);
                stationImage.getLayoutParams().width = imageSize;
                stationImage.getLayoutParams().height = (int) (imageSize * 9.f / 16.f);
                stationImage.requestLayout();
            }

            //set text
            tvSongName.setText(episode.getName());
            tvSongArtistName.setText(episode.getParentName());

            tvSongName.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.VISIBLE);
            tvProgressTime.setVisibility(View.VISIBLE);
            tvTotalTime.setVisibility(View.VISIBLE);

            // Duration is truncated to whole seconds. A duration of 0 still gives the bar a max of
            // 100, but the total label shows zero.
            int totalTime = (int) episode.getDuration();

            progressBar.setMax(totalTime != 0 ? totalTime : 100);
            tvProgressTime.setText(getDurationString(0));
            tvTotalTime.setText(getDurationString(totalTime));
            // The time label is reset to zero while the bar keeps currentProgress, so the two can
            // differ until the next position callback.
            progressBar.setProgress((int) currentProgress);
        } else {
            setControlsVisible(false);
            tvSongArtistName.setText(R.string.loading);

            //set default image
            drawArtPlaceholder();
        }
    }

    @Override
    protected void onToggleStream() {
        // Toggles only when there is an episode or playback is known to be running.
        if (this.episode != null || isPlaying) {
            RadioHolder.getStreamManager().toggleStream();
        }
    }

    /*
     * show hide media controller
     */
    private void setControlsVisible(boolean visible) {
        // Uses INVISIBLE so hidden controls keep their space and the layout does not jump.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        CODESViewUtils.setVisibility(playBtn, visibility);
        CODESViewUtils.setVisibility(progressBar, visibility);
        CODESViewUtils.setVisibility(tvProgressTime, visibility);
        CODESViewUtils.setVisibility(tvTotalTime, visibility);
        CODESViewUtils.setVisibility(tvSongName, visibility);
        CODESViewUtils.setVisibility(tvSongAlbumName, visibility);
    }


    /**
     * Maps numeric stream states to UI changes: 100 and 105 show the pause icon, 101, 103 and 104
     * show play, and 102 runs the completion path.
     */
    @Override
    public void onRadioStateChanged(int state) {
        Timber.d("onRadioStateChanged: %s", state);
        switch (state) {
            case 100:
                // State 100 is ignored for the flag and icon while no episode is set.
                if (episode != null) {
                    isPlaying = true;
                    setUpButton(playBtn, R.drawable.pause_button);
                }
                break;
            case 101:
            case 103:
            case 104:
                isPlaying = false;
                setUpButton(playBtn, R.drawable.play_button);
                break;
            case 102:
                setUpButton(playBtn, R.drawable.play_button);

                currentProgress = 0;
                videoCompleted = true;
                // Without cues, completion is handled here directly: autoplays are counted,
                // progress is saved, the suggestion screen opens if the fragment is attached, and
                // the screen closes.
                if (hasCues && !Common.DISABLE_ADS) {
                    // The post-roll is checked when playback completes with cues enabled; the
                    // rest of the completion path runs from onAllCuesCompleted once videoCompleted
                    // is true.
                    ContentManager.getInstance().checkCues(ContentManager.POST_ROLL_POSITION);
                } else {
                    // The bar max holds the duration in whole seconds; Math.ceil of an int leaves
                    // it unchanged.
                    int duration = (int) Math.ceil(progressBar.getMax());
                    VideoServiceLiveData.instance().incrementAutoPlays(duration);

                    // open suggestion screen
                    if (isAdded()) {
                        openVideoSuggestionScreen();
                    }

                    // update episode play state
                    updateEpisodeState();

                    // close this screen
                    closeNowPlaying();
                }

                // Applies to both branches, so the play icon is shown even while a post-roll is
                // pending.
                isPlaying = false;
                setUpButton(playBtn, R.drawable.play_button);

                break;
            case 105:
                isPlaying = true;
                setUpButton(playBtn, R.drawable.pause_button);
                break;
        }

    }

    @Override
    public void onPositionChanged(long position) {
        Timber.d("onPositionChanged %s", position);
        // While the user is seeking, the whole callback is skipped, including the cue checks.
        if (!isUserSeeking) {
            // Converts ms to whole seconds by truncation, so 65999 ms shows as 65 seconds.
            int progress = (int)TimeUnit.MILLISECONDS.toSeconds(position);
            progressBar.setProgress(progress);
            tvProgressTime.setText(getDurationString(progress));

            // Each position callback that arrives while the manager reports no launched session
            // starts the episode stream again.
            if (RadioHolder.getStreamManager() != null && !RadioHolder.getStreamManager().isSessionLaunched()) {
                Timber.d("Ads Start stream");
                if (this.episode != null) {
                    startStream(episode);
                }
            }

            if (hasCues && !Common.DISABLE_ADS) {
                // Snaps the position to a 1/50 s (20 ms) grid; for example, 1234 ms becomes 1.234
                // s, times 50 is 61.7, rounded to 62, giving 1.24 s or 1240 ms.
                float time = (float)position / 1000;
                long roundPercentage = Math.round((time * 50));
                float roundTime = (float)roundPercentage / 50;
                long totalProgress = (long)(roundTime * 1000);
                // Only a new grid value reaches checkCues, so repeated callbacks at the same
                // rounded position check each cue point once.
                if ((totalProgress >= 0) && (lastPositionMs != totalProgress)) {
                    lastPositionMs = totalProgress;
                    ContentManager.getInstance().checkCues(totalProgress);
                }
            }
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        // Turns the device volume in 0 to 1 into slider units; for example, 0.3 sets progress 30.
        if (volumeBar != null) {
            volumeBar.setProgress((int)(volume * 100f));
        }
    }

    /**
     * Resets the screen to its empty loading state, stops polling, and drops the episode both here
     * and in RadioHolder.
     */
    @Override
    public void clear() {
        Timber.d("clear");
        if (stateTimer != null && stateRunnable != null) {
            stateTimer.removeCallbacks(stateRunnable);
        }
        tvProgressTime.setText(getDurationString(0));
        progressBar.setProgress(0);
        setUpButton(playBtn, R.drawable.play_button);
        setControlsVisible(false);
        tvSongArtistName.setText(R.string.loading);

        //set default image
        drawArtPlaceholder();

        RadioHolder.setCurrentEpisode(null);
        episode = null;
    }

    @Override
    public void onClick(View v) {
        // Each button first tries its TV command and falls back to local handling only when
        // sendTVStateCommand returns false.
        switch (v.getId()) {
            case R.id.ui_media_controller_backward:
                if (!sendTVStateCommand("previous")) {
                    loadPreviousEpisode();
                }
                break;
            case R.id.ui_media_controller_rewind:
                // The local fallback for rewind seeks to the start, position 0.
                if (!sendTVStateCommand("rewind")) {
                    ((TVManager)RadioHolder.getStreamManager()).seekTo(0);
                }
                break;
            case R.id.ui_media_controller_forward:
                if (!sendTVStateCommand("next")) {
                    loadNextEpisode();
                }
                break;
            case R.id.radio_play_btn:
                if (!sendTVStateCommand("playpause")) {
                    onToggleStream();
                }
                break;
        }
    }

    /**
     * Before switching, it resets autoplays, saves progress and reports views for the current
     * episode, then requests the next one with the current progress in seconds.
     */
    private void loadNextEpisode() {
        Timber.d("loadNextEpisode");
        if (episode == null) {
            return;
        }
        VideoServiceLiveData.instance().resetAutoPlays();

        // update episode play state
        updateEpisodeState();

        // increment playback
        incrementViews();

        DialogUtils.showShortToast(getContext(), R.string.toast_next_episode);

        // load the next episode
        App.graph().apiClient().getNextContent(episode, String.valueOf(progressBar.getProgress()),
                "hls", "h264",
                this::onNextContentLoaded);

        AnalyticsManager.logEvent(R.string.event_selected_next_video);
    }

    /**
     * Reports the current position in seconds and elapsedTimeSeconds with fixed "hls" and "h264"
     * format strings, and logs the finished fraction as progress against max.
     */
    private void incrementViews() {
        App.graph().apiClient().incrementViews(episode, progressBar.getProgress(), (int) elapsedTimeSeconds,
                "hls", "h264");
        AnalyticsManager.logVideoFinished(progressBar.getProgress(), progressBar.getMax());
    }

    /**
     * Mirrors loadNextEpisode but asks for the previous content; its reply goes to the same
     * handler.
     */
    private void loadPreviousEpisode() {
        Timber.d("loadPreviousEpisode");
        if (episode == null) {
            return;
        }
        VideoServiceLiveData.instance().resetAutoPlays();

        // update episode play state
        updateEpisodeState();

        // increment playback
        incrementViews();

        DialogUtils.showShortToast(getContext(), R.string.toast_previous_episode);

        // load the previous episode
        App.graph().apiClient().getPreviousContent(episode, String.valueOf(progressBar.getProgress()),
                "hls", "h264",
                this::onNextContentLoaded);

        AnalyticsManager.logEvent(R.string.event_selected_previous_video);
    }

    /**
     * Plays the first object returned, cast to Video. An empty list, or an episode cleared while
     * the request was pending, leaves the screen as it is.
     */
    private void onNextContentLoaded(ContentResponseContainer<CODESContentObject> container) {
        try {
            List<CODESContentObject> objects = container.getData().getObjects();
            if (episode != null && !objects.isEmpty()) {
                setUpNewEpisode((Video) objects.get(0), parentId);
                AnalyticsManager.logEvent(R.string.event_playing_video);
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * Passes the duration and position, both in seconds, as strings together with the current
     * episode.
     */
    private void openVideoSuggestionScreen() {
        Timber.d("openVideoSuggestionScreen");
        VideoSuggestionActivity.startActivity(getActivity(), episode,
                "hls", "h264",
                Integer.toString(progressBar.getMax()), Integer.toString(progressBar.getProgress()), null);
    }

    /**
     * The bar holds seconds while storage takes ms; for example, 90 is stored as 90000.
     */
    private void updateEpisodeState() {
        int progressMilliseconds = progressBar.getProgress() * 1000;
        PlaybackProgressTracker.storePlaybackProgress(episode, progressMilliseconds);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All activity results are handed to ContentManager, which turns the ad screen's outcome
        // into the cue callbacks below.
        ContentManager.getInstance().onCuesResult(requestCode, resultCode, data);
    }

    /**
     * The pre-roll has finished, so the actual episode stream starts only now.
     */
    @Override
    public void onPreRollCompleted() {
        Timber.d("adsDidCompletePreRoll");
        startStream(episode);
    }

    @Override
    public void onShowPreRoll(boolean autoPlay, List<Cue> cuesList) {
        // A playing stream is paused with toggleStream and anything else is stopped; unlike the
        // mid-roll, the pre-roll does not set videoPausedForAds, so onResume does not toggle.
        if (isPlaying) {
            RadioHolder.getStreamManager().toggleStream();
        } else {
            RadioHolder.getStreamManager().stopStream();
        }

        startCues(cuesList);
    }

    @Override
    public void onShowMidRoll(List<Cue> cuesList) {
        if (isPlaying) {
            // Recording the pause lets onResume toggle playback back on after the ad screen
            // returns.
            videoPausedForAds = true;
            RadioHolder.getStreamManager().toggleStream();
        } else {
            RadioHolder.getStreamManager().stopStream();
        }

        startCues(cuesList);
    }

    @Override
    public void onMidRollSkipped() {
        // Resumes a skipped mid-roll's stream only when it is not already playing, so a second
        // toggle cannot pause it.
        if (!isPlaying) {
            RadioHolder.getStreamManager().toggleStream();
        }
    }

    @Override
    public void onShowPostRoll(List<Cue> cuesList) {
        startCues(cuesList);
    }

    /**
     * All three ad positions share this launch, tagged with ContentManager.REQUEST_CODE_ADS and
     * the current episode.
     */
    private void startCues(List<Cue> cuesList) {
        // The result comes back through onActivityResult to ContentManager.onCuesResult.
        AdsActivity.startWith(this, ContentManager.REQUEST_CODE_ADS, episode, cuesList);
    }

    /**
     * Follows the ad's "click_url" through RoutingManager and then leaves the playback screen.
     */
    @Override
    public void onAdClicked(Intent data) {
        RoutingManager.route(data.getStringExtra("click_url"));
        closeNowPlaying();
    }

    @Override
    public void onAdShowingCompleted() {
        if (isAdded()) {
            // The pre-roll is checked after an ad has shown, and only while the fragment is
            // still attached.
            ContentManager.getInstance().checkCues(ContentManager.PRE_ROLL_POSITION);
        }
    }

    /**
     * A cancelled ad closes the playback screen rather than resuming the episode.
     */
    @Override
    public void onAdShowingCanceled() {
        closeNowPlaying();
    }

    @Override
    public void onAllCuesCompleted() {
        // After a post-roll, this runs the same completion steps as state 102 does without cues.
        if (videoCompleted) {
            int duration = (int) Math.ceil(progressBar.getMax());
            VideoServiceLiveData.instance().incrementAutoPlays(duration);

            // open suggestion screen
            if (isAdded()) {
                openVideoSuggestionScreen();
            }

            // update episode play state
            updateEpisodeState();

            // close this screen
            closeNowPlaying();
        } else {
            // After a pre-roll or mid-roll, playback is resumed only if the manager reports it is
            // not already playing.
            if (!RadioHolder.getStreamManager().isPlaying()) {
                RadioHolder.getStreamManager().toggleStream();
            }
        }
    }
}
