package com.prinorix.ui.nowplaying;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.livedata.RadioServiceLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.radio.ProgressTimer;
import com.prinorix.radio.RadioHolder;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Class fragment to show information about now playing radio from radio station
 */
public abstract class BaseNowPlayingFragment extends BaseToolsFragment
        implements ProgressTimer.ITimerObservable, ConnectSDKManager.OnConnectionStateListener {

    /**
     * Shared image loader used to draw the placeholder art into stationImage.
     */
    protected ImageManager imageManager = App.graph().imageManager();
    protected ImageView playBtn;

    protected ProgressBar progressBar;

    protected TextView tvSongName, tvSongArtistName, tvSongAlbumName, tvTotalTime, tvProgressTime;

    protected ImageView stationImage;

    /**
     * Set back to 0 by closeNowPlaying; this class never increments it.
     */
    protected int inactiveCount = 0;

    protected int appColor;

    private FontManager.Font primaryFont;

    private FontManager.Font secondaryFont;

    private ImageView buttonChromeCast;
    protected boolean castEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 0, which is a fully transparent colour, when no theme is present; the song
        // name and album labels use this colour.
        appColor = theme.map(Theme::getAppColor).orElse(0);
        castEnabled = constants.map(Constants::isCastEnabled).orElse(false);

        title = getString(R.string.radio);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getPrimaryFont();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated");

        updateToolBar(view);

        // On Android, setting a click listener, even a null one, makes the view clickable. The
        // root then absorbs taps instead of letting them reach views underneath.
        view.setOnClickListener(null);

        playBtn = view.findViewById(R.id.radio_play_btn);
        stationImage = view.findViewById(R.id.radio_station_image);
        progressBar = view.findViewById(R.id.radio_progress_bar);
        // The themed progress drawable is applied only when a theme exists; otherwise the layout's
        // default drawable stays.
        theme.ifPresent(t -> progressBar.setProgressDrawable(getProgressDrawable(t)));
        prepareSongNameTextView(view.findViewById(R.id.radio_song_name));
        prepareSongArtistTextView(view.findViewById(R.id.radio_song_artist));
        prepareSongAlbumTextView(view.findViewById(R.id.radio_song_album));
        prepareTotalTimeTextView(view.findViewById(R.id.radio_total_time));
        prepareProgressTimeTextView(view.findViewById(R.id.radio_progress_time));
        setUpButton(playBtn, R.drawable.play_button);

        // A connected TV app takes the play/pause command first; the local stream is toggled only
        // when sendTVStateCommand reports that nothing was sent.
        playBtn.setOnClickListener(v -> {
            if (!sendTVStateCommand(CommandState.PLAY_PAUSE)) {
                onToggleStream();
            }
        });

        // A long press closes the player entirely, both locally and on the TV, and returning true
        // stops a normal click from also firing.
        playBtn.setOnLongClickListener(v -> {
            closeNowPlaying();
            return true;
        });

        // Tells listeners that the radio is active when the view is built; closeNowPlaying posts
        // the matching false event.
        if (RadioServiceLiveData.instance().radioEnabled()) {
            EventBus.getDefault().post(new GlobalRadioButtonEvent(true));
        }
    }

    /**
     * A null view is ignored, so callers can pass a view that the layout may not contain.
     */
    protected void setUpButton(ImageView imageView, int resId) {
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    private void prepareSongNameTextView(TextView textView) {
        tvSongName = textView;
        tvSongName.setTypeface(primaryFont.getTypeFace());
        tvSongName.setTextSize(primaryFont.getSize());
        tvSongName.setTextColor(appColor);
        ConfigurationManager.setShadowLayer(tvSongName);
    }

    private void prepareSongArtistTextView(TextView textView) {
        tvSongArtistName = textView;
        tvSongArtistName.setTypeface(primaryFont.getTypeFace());
        tvSongArtistName.setTextSize(primaryFont.getSize());
        tvSongArtistName.setTextColor(textColor);
        ConfigurationManager.setShadowLayer(tvSongArtistName);
    }

    private void prepareSongAlbumTextView(TextView textView) {
        tvSongAlbumName = textView;
        tvSongAlbumName.setTypeface(primaryFont.getTypeFace());
        tvSongAlbumName.setTextSize(primaryFont.getSize());
        tvSongAlbumName.setTextColor(appColor);
        ConfigurationManager.setShadowLayer(tvSongAlbumName);
    }

    private void prepareTotalTimeTextView(TextView textView) {
        tvTotalTime = textView;
        tvTotalTime.setTypeface(secondaryFont.getTypeFace());
        tvTotalTime.setTextSize(secondaryFont.getSize());
        tvTotalTime.setTextColor(textColor);
        ConfigurationManager.setShadowLayer(tvTotalTime);
    }

    private void prepareProgressTimeTextView(TextView textView) {
        tvProgressTime = textView;
        tvProgressTime.setTypeface(secondaryFont.getTypeFace());
        tvProgressTime.setTextSize(secondaryFont.getSize());
        tvProgressTime.setTextColor(textColor);
        ConfigurationManager.setShadowLayer(tvProgressTime);
    }

    /**
     * Subclasses can override this to style the bar differently; the default uses the theme's
     * secondary colour over white.
     */
    protected Drawable getProgressDrawable(Theme theme) {
        return DrawableUtils.generateProgressDrawable(theme.getAppSecondaryColor(), Color.WHITE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cast controls and the connection listener are set up only off TV devices; onPause
        // removes the listener under the same condition, so the pair stays balanced.
        if (!Common.isTV()) {
            setUpChromeCastButton();
            App.graph().connectSDKManager().addOnConnectionStateListener(this);
        }
        // The icon is refreshed on every resume because the stream may have started or stopped
        // while the fragment was paused.
        if (RadioHolder.getStreamManager().isPlaying()) {
            setUpButton(playBtn, R.drawable.pause_button);
        } else {
            setUpButton(playBtn, R.drawable.play_button);
        }
    }

    @Override
    public void onPause() {
        if (!Common.isTV()) {
            App.graph().connectSDKManager().removeOnConnectionStateListener(this);
        }
        super.onPause();
    }

    protected void drawArtPlaceholder() {
        // getResources needs an attached fragment, and the size is set only if layout params
        // already exist; the placeholder image below is drawn either way.
        if (stationImage.getLayoutParams() != null && isAdded()) {
            stationImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.radio_image_size);
            stationImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_image_size);
            stationImage.requestLayout();
        }

        imageManager.displayImageWithBorder(R.drawable.square_placeholder, stationImage);
    }

    /**
     * The order matters. The cue listener is cleared and the stream manager disposed before the
     * stream stops, so no callback reaches a screen that is closing. The TV gets a close command
     * when it is playing; otherwise the local stream is stopped.
     */
    protected void closeNowPlaying() {
        ContentManager.getInstance().setOnCuesListener(null);
        Timber.d("closeNowPlaying");
        inactiveCount = 0;
        EventBus.getDefault().post(new GlobalRadioButtonEvent(false));
        RadioHolder.getStreamManager().dispose(true);
        if (!sendTVStateCommand(CommandState.CLOSE)) {
            RadioHolder.getStreamManager().stopStream();
        }

        if (getActivity() != null && isAdded()) {
            // Popping the back stack after the state has been saved throws IllegalStateException;
            // it is logged and swallowed, so the screen simply stays on the stack.
            try {
                popBackStackSafely();
            } catch (IllegalStateException e) {
                Timber.e("Unable to pop now playing back stack after save instance");
            }
        }
    }

    /**
     * Sends a command based on a {@link CommandState}. If there's no TV, the method will do nothing.
     *
     * @param command The player command.
     * @return {@code true} if the command was sent. Otherwise, it will return {@code false}.
     */
    protected boolean sendTVStateCommand(String command) {
        Timber.d("sendStateCommand: %s", command);
        // The return value lets callers skip their local fallback. Only this state variant reports
        // whether the command was sent; the video and station variants return nothing.
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            App.graph().connectSDKManager().sendTVCommand(CommandState.generateStateCommand(command));
            return true;
        }
        return false;
    }

    /**
     * Sends a command based on a {@link CommandState}. If there's no TV, the method will do nothing.
     *
     * @param command The player command.
     */
    protected void sendTVVideoCommand(String command) {
        Timber.d("sendVideoCommand: %s", command);
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            App.graph().connectSDKManager().sendTVCommand(CommandState.generateVideoCommand(command));
        }
    }

    /**
     * Sends a command based on a {@link CommandState}. If there's no TV, the method will do nothing.
     *
     * @param command The player command.
     */
    protected void sendTVStationCommand(String command) {
        Timber.d("sendStationCommand: %s", command);
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            App.graph().connectSDKManager().sendTVCommand(CommandState.generateStationCommand(command));
        }
    }

    // Formats seconds as "mm : ss"; whole hours are dropped.
    protected String getDurationString(int duration) {
        // Example: 3725 seconds gives 3725 % 3600 = 125, so minutes = 2 and seconds = 3725 % 60 =
        // 5, and the result is "02 : 05".
        int secondsOfHour = duration % 3600;
        int minutes = secondsOfHour / 60;
        int seconds = duration % 60;
        return twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads single digits with a leading zero, for example 7 becomes "07" and 42 stays "42".
     * Minutes and seconds here are always below 60, so there are never more than two digits.
     */
    private String twoDigitString(int i) {
        if (i == 0) {
            return "00";
        }

        if (i / 10 == 0) {
            return "0" + i;
        }

        return String.valueOf(i);
    }

    @Override
    public void onTick(long progress) {
        // The same progress value drives both the label, read as seconds, and the bar, so the
        // bar's maximum must be in the same unit for the fill to match the time shown.
        tvProgressTime.setText(getDurationString((int) progress));
        progressBar.setProgress((int) progress);
    }

    protected void setUpChromeCastButton() {
        // Skipped when no view exists yet. The toolbar's right icon is reused as the cast button,
        // and its listener is set again on every resume.
        if (getView() != null) {
            buttonChromeCast = getView().findViewById(R.id.ivRight);
            buttonChromeCast.setImageResource(R.drawable.cast_on);
            // The button shows only when casting is enabled in the configuration and the
            // connection manager has a device; otherwise it is removed from the layout.
            if (castEnabled
                    && App.graph().connectSDKManager().hasDevice()) {
                buttonChromeCast.setVisibility(View.VISIBLE);
            } else {
                buttonChromeCast.setVisibility(View.GONE);
            }
            buttonChromeCast.setOnClickListener(v -> {
                // Guards against clicks delivered after the fragment is detached, when dialogs and
                // resources are no longer usable.
                if (isAdded()) {
                    onChromeCastButtonClicked();
                }
            });
            CODESViewUtils.applyPressedEffect(buttonChromeCast);
        }
    }

    public void onChromeCastButtonClicked() {
        Timber.d("onChromeCastButtonClicked");
        // With no device there is nothing to stop, so the click does nothing. The dialog cannot be
        // cancelled by tapping outside it, so the user must answer yes or no.
        if (App.graph().connectSDKManager().hasDevice()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_stop_casting);
            builder.setPositiveButton(R.string.yes, (dialog, id) -> {
                        Timber.d("unregistered connection");
                        // Confirming disconnects the device and hides the button, then closes the
                        // now-playing screen, which also stops playback.
                        App.graph().connectSDKManager().disconnect();
                        buttonChromeCast.setVisibility(View.GONE);
                        closeNowPlaying();
                    }
            );
            builder.setNegativeButton("No", (dialog, id) -> dialog.cancel());
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    public abstract void updateInfoUI(boolean rdsData);

    @Override
    public void onPairCodeRequested() {
    }

    @Override
    public void onPairAlertRequested() {
    }

    @Override
    public void onConnectionRequested() {
    }

    /**
     * The button is hidden when a connection fails or ends, and shown again once registration with
     * a device succeeds.
     */
    @Override
    public void onConnectionFailed() {
        CODESViewUtils.setVisibility(buttonChromeCast, View.GONE);
    }

    @Override
    public void onRegisterSuccess() {
        CODESViewUtils.setVisibility(buttonChromeCast, View.VISIBLE);
    }

    @Override
    public void onConnectionEnded() {
        CODESViewUtils.setVisibility(buttonChromeCast, View.GONE);
    }

    protected abstract void onToggleStream();

    /**
     * Constants and builders for commands sent to the TV app.
     * A command is sent as a URI of the form {@code scheme://command},
     * where the scheme is "state", "video" or "station".
     */
    final static class CommandState {

        private static final String SCHEME_STATE = "state";
        private static final String SCHEME_VIDEO = "video";
        private static final String SCHEME_STATION = "station";

        final static String PLAY_PAUSE = "playpause";
        final static String CLOSE = "close";
        final static String RETRIEVE = "retrieve";
        final static String LIKE = "like";
        final static String NEXT = "next";
        final static String PREVIOUS = "previous";
        final static String REWIND = "rewind";

        private CommandState() {
        }

        private static String generateStateCommand(String command) {
            return new Uri.Builder().scheme(SCHEME_STATE).authority(command).build().toString();
        }

        private static String generateVideoCommand(String command) {
            return new Uri.Builder().scheme(SCHEME_VIDEO).authority(command).build().toString();
        }

        private static String generateStationCommand(String command) {
            return new Uri.Builder().scheme(SCHEME_STATION).authority(command).build().toString();
        }
    }
}
