/*
 * Runs a now-playing screen for a radio station. It either plays the stream locally through a
 * RadioManager or mirrors the state of a remote TV app. newInstance records the station in
 * PlayingContentLiveData and in the fragment arguments, and onCreate makes sure the shared
 * RadioHolder carries a RadioManager. onViewCreated wires the buttons and calls setUpTrack, which
 * starts local playback or sends the station to the TV and starts a one-second state poll. Local
 * state reaches the views through updateInfoUI and the RadioStateObserver callbacks, remote state
 * through setRemoteContent, and both write the same views inherited from the base class. onResume
 * subscribes to radio state and installs the timer, and onPause undoes both.
 */
package com.prinorix.ui.nowplaying;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.RadioStation;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioManager;
import com.prinorix.radio.RadioStateObserver;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.dialog.DialogFactory;
import com.prinorix.ui.utils.AnimationUtils;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NowPlayingTrackFragment extends BaseNowPlayingFragment implements RadioStateObserver, KeyNavigationCallback {
    protected ImageView nextBtn;
    /**
     * Set to true by skipSong when the stream was playing at the moment of the skip, and read by
     * parseErrors on "Too Many Requests" to decide whether to toggle the stream again.
     */
    private boolean wasPlaying = false;
    protected AppCompatCheckBox likeCheckBox;
    /**
     * Thumbnail URL last drawn from remote state, so setRemoteContent reloads the image only when
     * the URL changes rather than on every poll.
     */
    private String currentThumbnail;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * stateRunnable runs on that thread.
     */
    Handler stateTimer = new Handler();
    private static final String PARAM_STATION = "param_station";
    /**
     * Given this fragment as its callback; installed as the key listener only on TV builds, in
     * setUpNavigation.
     */
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);
    /**
     * Focus slot for TV key navigation: 0 is the like box, 1 the play button, 2 the next button.
     * It starts on play.
     */
    private Integer focusedIndex = 1;
    /**
     * On non-TV builds sends a "retrieve" state command and reposts itself after 1000 ms, so it
     * polls once a second until clear() removes it. On a TV build it neither sends nor
     * reschedules, so the chain stops after one run.
     */
    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!Common.isTV()) {
                sendTVStateCommand("retrieve");
                stateTimer.postDelayed(stateRunnable, 1000);
            }
        }
    };

    /**
     * Publishes the station to PlayingContentLiveData before the fragment exists and stores it as
     * a Serializable argument, which setUpTrack reads back to start playback.
     */
    public static Fragment newInstance(RadioStation station) {
        PlayingContentLiveData.instance().setCurrentItem(station);

        Fragment fragment = new NowPlayingTrackFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_STATION, station);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the arguments null, so setUpTrack sets no title, starts nothing and only calls
     * updateInfoUI(false) for whatever track RadioHolder already holds.
     */
    public static Fragment newInstance() {
        return new NowPlayingTrackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate");
        // Many methods here cast the stream manager to RadioManager, so this guarantees that type:
        // a null manager is replaced, and a manager of another type is disposed first and then
        // replaced.
        if (RadioHolder.getStreamManager() == null)
            RadioHolder.setStreamManager(new RadioManager(getContext()));
        else if (!(RadioHolder.getStreamManager() instanceof RadioManager)) {
            RadioHolder.getStreamManager().dispose(true);
            RadioHolder.setStreamManager(new RadioManager(getContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain every id looked up in onViewCreated and in the base class,
        // since findViewById results are used without null checks.
        return inflater.inflate(Common.isTV() ? R.layout.layout_tv_radio_station : R.layout.layout_radio_station, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView background = view.findViewById(R.id.radio_background);
        background.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.color_overlay_blur));
        background.setImageResource(R.drawable.radio_back);

        nextBtn = view.findViewById(R.id.radio_next_station_btn);
        nextBtn.setImageResource(R.drawable.next_button);
        nextBtn.setOnClickListener(v -> skipSong());

        CODESViewUtils.applyPressedEffect(nextBtn);

        // Must run before setUpTrack, which calls setChecked on likeCheckBox; in the other order
        // that field would still be null.
        prepareLikeCheckBox(view.findViewById(R.id.radio_like_btn));
        setUpTrack();

        if (Common.isTV()) {
            setUpNavigation(view);
        }
    }

    /**
     * The root view is made focusable and given focus so key events reach the dispatcher, and
     * updateFocus then draws the starting highlight on the play button.
     */
    private void setUpNavigation(View view) {
        view.setFocusable(true);
        view.requestFocus();
        view.setOnKeyListener(navigationDispatcher);
        updateFocus();
    }

    /**
     * Focus is shown with alpha rather than real view focus: every control is dimmed to 0.5 and
     * updateFocus raises one back to 1.
     */
    public void clearFocus() {
        likeCheckBox.setAlpha(0.5f);
        nextBtn.setAlpha(0.5f);
        playBtn.setAlpha(0.5f);
    }

    /**
     * Any index other than 0 or 1 highlights the next button, so slot 2 needs no explicit test.
     */
    public void updateFocus() {
        clearFocus();

        if (focusedIndex == 0)
            likeCheckBox.setAlpha(1f);
        else if (focusedIndex == 1)
            playBtn.setAlpha(1f);
        else
            nextBtn.setAlpha(1f);
    }

    /**
     * Clamped at 2 with no wrap-around: pressing right while on the next button changes nothing.
     */
    public void selectNextItem() {
        if (focusedIndex < 2) {
            ++focusedIndex;
            updateFocus();
        }
    }

    /**
     * Clamped at 0: pressing left while on the like box changes nothing.
     */
    public void selectPrevItem() {
        if (focusedIndex > 0) {
            --focusedIndex;
            updateFocus();
        }
    }

    /**
     * performClick goes through the same listeners as a touch, so a TV action key behaves exactly
     * like tapping the focused control.
     */
    public void openSelectedItem() {
        if (focusedIndex == 0)
            likeCheckBox.performClick();
        else if (focusedIndex == 1)
            playBtn.performClick();
        else if (focusedIndex == 2)
            nextBtn.performClick();
    }

    /**
     * Up and down report the key as handled while doing nothing, since the three controls form a
     * single row.
     */
    @Override
    public boolean onNavigationUp(View view) {
        return true;
    }

    @Override
    public boolean onNavigationDown(View view) {
        return true;
    }

    @Override
    public boolean onNavigationLeft(View view) {
        selectPrevItem();
        return true;
    }

    @Override
    public boolean onNavigationRight(View view) {
        selectNextItem();
        return true;
    }

    @Override
    public boolean onElementAction(View view) {
        openSelectedItem();
        return true;
    }

    /**
     * This and the callbacks below return false, leaving those keys unhandled by this fragment.
     */
    @Override
    public boolean onElementActionLongPress(View view) {
        return false;
    }

    @Override
    public boolean onNavigationBack(View view) {
        return false;
    }

    @Override
    public boolean onAudioTrackPressed(View view) {
        return false;
    }

    @Override
    public boolean onCaptionsPressed(View view) {
        return false;
    }

    @Override
    public boolean onActionMenu(View view) {
        return false;
    }

    @Override
    public boolean onActionPlayPause(View view) {
        return false;
    }

    public void prepareLikeCheckBox(AppCompatCheckBox likeBtn) {
        likeCheckBox = likeBtn;
        // The like box is enabled only while the stream manager reports playing.
        updateLikeBtn(RadioHolder.getStreamManager().isPlaying());
    }

    /**
     * The TV state command is tried first. A radio-like request goes out only when that command
     * returns false and the box has just become checked, so unchecking sends nothing.
     */
    public void likeTrackChecked() {
        Timber.d("likeTrack");
        if (!sendTVStateCommand("like") && likeCheckBox.isChecked()) {
            Timber.d("requestRadioLike");
            ((RadioManager) RadioHolder.getStreamManager()).requestRadioLike(this::onLikedTrackResponse);
        }
    }

    /**
     * On a true result the box stays checked, the manager records the like and the listener
     * becomes a no-op, so toggling again sends no second request. On false the box is unchecked.
     * getData may throw DataRequestException, which is only logged.
     */
    public void onLikedTrackResponse(ResponseContainer<BooleanContent> response) {
        Timber.d("onLikedTrackResponse %s", response);
        try {
            if (response.getData().getValue()) {
                likeCheckBox.setChecked(true);
                ((RadioManager) RadioHolder.getStreamManager()).setRadioLiked(true);
                AnimationUtils.setAnimationAtCheckedChangeListener(likeCheckBox, view -> {});
                DialogUtils.showAlert(getActivity(), R.string.track_liked, R.string.track_keep_playing);
            } else {
                likeCheckBox.setChecked(false);
                Timber.w("liker track return %s", response.getData());
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar title is taken from the station name, or else from the current track's name, but
     * only when arguments exist and the view is present.
     */
    private void setUpTrack() {
        RadioStation station = null;
        if (getArguments() != null) {
            station = (RadioStation) getArguments().getSerializable(PARAM_STATION);
            if (station != null && getView() != null) {
                title = station.getName();
                updateToolBar(getView());
            } else if (RadioHolder.getCurrentTrack() != null && getView() != null) {
                title = RadioHolder.getCurrentTrack().name;
                updateToolBar(getView());
            }
        }

        Timber.d("setUpTrack %s", station);
        // A station with an id restarts playback: any running stream stops, the UI is reset and
        // the like box unchecked. A null station or a missing id only refreshes the UI.
        if (station != null && station.getId() != null) {
            if (RadioHolder.getStreamManager().isPlaying())
                RadioHolder.getStreamManager().stopStream();
            clear();
            likeCheckBox.setChecked(false);
            // On a phone that is casting to the TV app, the station is sent to the TV and
            // inactiveCount restarts at 0; otherwise the radio is requested locally with a
            // progress indicator.
            if (!Common.isTV() && App.graph().connectSDKManager().isPlayingOnTVApp()) {
                inactiveCount = 0;
                sendTVStationCommand(station.getId());
                // clear() above already removed any pending poll, so this post starts a single
                // chain whose first run is immediate.
                stateTimer.post(stateRunnable);
            } else {
                showProgress();
                ((RadioManager) RadioHolder.getStreamManager()).requestRadioPlay(station.getId(), false);
            }
        } else {
            updateInfoUI(false);
        }
    }

    @Override
    public void updateInfoUI(boolean clear) {
        Timber.d("updateInfoUI: %s", RadioHolder.getCurrentTrack());
        if (RadioHolder.getCurrentTrack() != null && !clear && (Common.isTV() || !App.graph().connectSDKManager().isPlayingOnTVApp())) {
            setControlsVisible(true);

            imageManager.displayImageWithBorder(RadioHolder.getCurrentTrack().thumbnailUrl, stationImage, R.drawable.square_placeholder);
            if (stationImage.getLayoutParams() != null) {
                // The thumbnail loader may change the image's layout size, so width and height are
                // reset to the fixed radio_image_size dimension.
                stationImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.radio_image_size);
                stationImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_image_size);
                stationImage.requestLayout();
            }
            tvSongName.setText(RadioHolder.getCurrentTrack().name);
            tvSongArtistName.setText(String.format(getString(R.string.radio_artist_prefix), RadioHolder.getCurrentTrack().artist));
            tvSongAlbumName.setText(RadioHolder.getCurrentTrack().album);
            // The duration is truncated to int for the bar maximum, and progress restarts at 0 for
            // the new track.
            progressBar.setMax((int) RadioHolder.getCurrentTrack().duration);
            progressBar.setProgress(0);

            tvProgressTime.setText(getDurationString(0));
            tvTotalTime.setText(getDurationString((int) RadioHolder.getCurrentTrack().duration));
        } else {
            setControlsVisible(false);
            tvSongArtistName.setText(R.string.loading);
            drawArtPlaceholder();
        }
        hideProgress();
    }

    @Override
    protected void onToggleStream() {
        if (!RadioHolder.getStreamManager().isPlaying()) {
            if (RadioHolder.getCurrentTrack() != null)
                RadioHolder.getStreamManager().toggleStream();
        } else
            RadioHolder.getStreamManager().toggleStream();
    }

    @Override
    public void setRemoteContent(JSONObject jo) {

        try {
            boolean inactive = true;
            if (jo.has("radio")) {
                JSONObject radioObject = (JSONObject) jo.get("radio");
                inactive = !radioObject.has("state");

                if (!inactive && radioObject.get("state") != null && radioObject.get("state").toString().equalsIgnoreCase("active")) {
                    setControlsVisible(true);

                    String url = radioObject.get("thumbnail_url").toString();
                    // A repeated URL skips the reload and the resize.
                    if (!url.equals(currentThumbnail)) {
                        currentThumbnail = url;
                        imageManager.displayImageWithBorder(url, stationImage, R.drawable.square_placeholder);
                        if (stationImage.getLayoutParams() != null) {
                            int size = (int) getResources().getDimension(R.dimen.radio_image_size);
                            stationImage.getLayoutParams().width = size;
                            stationImage.getLayoutParams().height = size;
                            stationImage.requestLayout();
                        }
                    }
                    tvSongName.setText(radioObject.get("track_name").toString());
                    tvSongArtistName.setText(String.format(getString(R.string.radio_artist_prefix), radioObject.get("artist_name").toString()));
                    tvSongAlbumName.setText(radioObject.get("album_name").toString());
                    tvSongArtistName.setVisibility(View.VISIBLE);
                    tvSongName.setVisibility(View.VISIBLE);
                    tvSongAlbumName.setVisibility(View.VISIBLE);

                    // The TV app may report non-numeric values; fall back to defaults
                    String duration = radioObject.get("duration").toString();
                    // Three literal values count as unusable for duration: "nan", "infinity" and
                    // "false". Any of them is replaced with 7200 seconds so the bar and total time
                    // still render. Any other non-numeric text still reaches Double.parseDouble
                    // below and throws NumberFormatException, which the JSONException catch does
                    // not cover.
                    if (duration.equalsIgnoreCase("nan") || duration.equalsIgnoreCase("infinity") || duration.equalsIgnoreCase("false"))
                        duration = "7200";
                    // The same three literals become 0 for progress, so the bar and elapsed time
                    // show the start of the track.
                    String progress = radioObject.get("progress").toString();
                    if (progress.equalsIgnoreCase("nan") || progress.equalsIgnoreCase("infinity") || progress.equalsIgnoreCase("false"))
                        progress = "0";
                    // Values parse as double and truncate toward zero: a duration of "215.9" gives
                    // a bar maximum of 215, and "7200" from the fallback gives 7200.
                    progressBar.setMax((int) Double.parseDouble(duration));
                    tvProgressTime.setText(getDurationString((int) Double.parseDouble(progress)));
                    tvTotalTime.setText(getDurationString((int) Double.parseDouble(duration)));
                    progressBar.setProgress((int) Double.parseDouble(progress));

                    progressBar.setVisibility(View.VISIBLE);
                    tvProgressTime.setVisibility(View.VISIBLE);
                    tvTotalTime.setVisibility(View.VISIBLE);

                    // Compared as text, so both a JSON boolean true and the string "true" select
                    // the pause icon.
                    if (radioObject.get("is_playing").toString().equalsIgnoreCase("true"))
                        setUpButton(playBtn, R.drawable.pause_button);
                    else
                        setUpButton(playBtn, R.drawable.play_button);
                    // The like state is applied only once the like box has been set; other keys
                    // are read without such a check.
                    if (likeCheckBox != null)
                        likeCheckBox.setChecked(radioObject.get("is_liked").toString().equalsIgnoreCase("true"));
                } else
                    inactive = true;
            }
            if (inactive) {
                ++inactiveCount;
                tvSongArtistName.setText(R.string.loading);
                drawArtPlaceholder();
                if (inactiveCount > 10)
                    closeNowPlaying();
            } else
                inactiveCount = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps each control's layout space, so the screen does not jump when state arrives.
     * The artist line is left out so it can keep showing the loading text.
     */
    private void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        CODESViewUtils.setVisibility(playBtn, visibility);
        CODESViewUtils.setVisibility(nextBtn, visibility);
        CODESViewUtils.setVisibility(likeCheckBox, visibility);
        CODESViewUtils.setVisibility(progressBar, visibility);
        CODESViewUtils.setVisibility(tvProgressTime, visibility);
        CODESViewUtils.setVisibility(tvTotalTime, visibility);
        CODESViewUtils.setVisibility(tvSongName, visibility);
        CODESViewUtils.setVisibility(tvSongAlbumName, visibility);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending auto-play is cleared before this fragment subscribes to state changes and is
        // installed as the manager's timer.
        RadioHolder.getStreamManager().clearAutoPlay();
        ((RadioManager) RadioHolder.getStreamManager()).subscribeToRadioStateChanges(this);
        ((RadioManager) RadioHolder.getStreamManager()).setTimer(this);
    }

    @Override
    public void onPause() {
        // Without a launched session the current track is forgotten, and the manager is disposed
        // only if it is also not playing. A playing stream keeps running after the screen pauses.
        if (!RadioHolder.getStreamManager().isSessionLaunched()) {
            RadioHolder.setCurrentTrack(null);
            if (!RadioHolder.getStreamManager().isPlaying())
                RadioHolder.getStreamManager().dispose(true);
        }

        ((RadioManager) RadioHolder.getStreamManager()).unSubscribeFromRadioStateChanges();
        ((RadioManager) RadioHolder.getStreamManager()).setTimer(null);
        super.onPause();
    }

    @Override
    public void clear() {
        Timber.d("clear");
        if (stateTimer != null && stateRunnable != null)
            stateTimer.removeCallbacks(stateRunnable);

        RadioHolder.setCurrentTrack(null);
        tvProgressTime.setText(getDurationString(0));
        progressBar.setProgress(0);
        setUpButton(playBtn, R.drawable.play_button);

        setControlsVisible(false);
        tvSongArtistName.setText(R.string.loading);
        drawArtPlaceholder();
    }

    @Override
    public void parseErrors(String errorMessage) {
        Timber.w("parseError: %s ", errorMessage);
        if (errorMessage.contains("Too Many Devices")) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.radio_concurrent_user);
            closeNowPlaying();
        } else if (errorMessage.contains("Trial Has Expired")) {
            errorMessage = getString(R.string.radio_expired_title) + " " + getString(R.string.radio_expired_text);
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, errorMessage);
            closeNowPlaying();
        } else if (errorMessage.contains("General Error")) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.network_problems);
            closeNowPlaying();
        } else if (errorMessage.contains("Too Many Requests")) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.radio_skip);
            // Calls toggleStream once more, undoing the toggle skipSong made before requesting the
            // advance, but only when that skip found the stream playing.
            if (wasPlaying) RadioHolder.getStreamManager().toggleStream();
            updateInfoUI(false);
        } else if (getActivity() != null) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, errorMessage, (dialog, which) -> closeNowPlaying());
        } else {
            DialogUtils.showShortToast(App.getInstance().getApplicationContext(), errorMessage);
            closeNowPlaying();
        }
    }

    @Override
    public void showErrorDialog() {
        DialogFactory.createDialogRadioError(
                getActivity(),
                R.string.hey,
                R.string.radio_listening,
                R.string.radio_still_listening,
                R.string.radio_finished,
                new DialogFactory.DialogListener() {
                    @Override
                    public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
                        RadioHolder.getStreamManager().clearAutoPlay();
                        ((RadioManager) RadioHolder.getStreamManager()).requestRadioAdvance(RadioHolder.getCurrentTrack().stationId, false);
                        showProgress();
                    }

                    @Override
                    public void onDialogNegativeButtonClick(DialogInterface dialog, int which) {
                        RadioHolder.getStreamManager().dispose(true);
                    }
                });
    }

    @Override
    public void updatePlayBtn(boolean play) {
        if (play)
            setUpButton(playBtn, R.drawable.pause_button);
        else
            setUpButton(playBtn, R.drawable.play_button);
    }

    @Override
    public void updateLikeBtn(boolean enabled) {
        Timber.d("updateLikeBtn %s", enabled);
        if (enabled) {
            likeCheckBox.setEnabled(true);
            if (likeCheckBox.isFocused() || !Common.isTV())
                likeCheckBox.setAlpha(1f);
            if (!((RadioManager) RadioHolder.getStreamManager()).isRadioLiked())
                AnimationUtils.setAnimationAtCheckedChangeListener(likeCheckBox, view -> likeTrackChecked());
            else {
                AnimationUtils.setAnimationAtCheckedChangeListener(likeCheckBox, view -> {});
                likeCheckBox.setChecked(true);
            }
        } else {
            likeCheckBox.setEnabled(false);
            likeCheckBox.setAlpha(0.5f);
        }
    }

    /**
     * The TV "next" command is tried first, and the local path runs only when it returns false.
     * Locally, nothing happens without a current track. Otherwise the UI is cleared, the playing
     * state is remembered for parseErrors, auto-play is cleared, the stream is toggled, the like
     * box is unchecked, and an advance is requested for the current station with true.
     */
    private void skipSong() {
        Timber.d("skipSong");
        if (!sendTVStateCommand("next")) {
            if (RadioHolder.getCurrentTrack() == null)
                return;
            updateInfoUI(true);

            if (RadioHolder.getStreamManager().isPlaying()) {
                wasPlaying = true;
            }
            RadioHolder.getStreamManager().clearAutoPlay();
            RadioHolder.getStreamManager().toggleStream();
            likeCheckBox.setChecked(false);
            ((RadioManager) RadioHolder.getStreamManager()).requestRadioAdvance(RadioHolder.getCurrentTrack().stationId, true);
            showProgress();
        }
    }
}
