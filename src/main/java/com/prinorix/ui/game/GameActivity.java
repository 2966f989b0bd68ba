/*
 * Shows a web game in a WebView, scaled to fit the screen and optionally preceded by ads (cues).
 * startActivity records the game as recently watched and launches the activity with the Game as an
 * extra. onCreate reads the game, computes a scale and centering margins for the game's declared
 * size, and then either asks ContentManager for cues or sets the orientation directly. The page is
 * loaded by startGame, either from onResume or, when cues are in use, from onPreRollCompleted once
 * the pre-roll ends. onPause swaps the page out and remembers whether the game had started, and
 * leaving through back reports play time if it exceeds 15 seconds.
 */
package com.prinorix.ui.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Game;
import com.prinorix.entity.cues.Cue;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.manager.ContentManager;
import com.prinorix.ui.BaseAppCompatActivity;
import com.prinorix.ui.utils.StorageManager;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.ui.view.custom.GameWebView;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java.util.List;

import timber.log.Timber;

/**
 * Represents activity for webgames in WebView
 */
public class GameActivity extends BaseAppCompatActivity implements ContentManager.OnCuesListener {

    /**
     * The constant representing parameter in intent - {@link Game}
     */
    private static final String PARAM_GAME = "param_game";

    /**
     * Start the game activity
     */
    public static void startActivity(Context context, Game game) {
        // The game is added to the recently watched list before the activity starts, so it is
        // listed even if the activity later exits early.
        App.graph().localContentManager().addToRecentlyWatched(game);
        Utils.startActivity(context, new Intent(context, GameActivity.class).putExtra(PARAM_GAME, game));
    }

    // -------------------------------------------------------------------------------------------------------------
    // CLASS METHODS
    // -------------------------------------------------------------------------------------------------------------

    private Game game;
    private Uri uri;
    private GameWebView webView;
    /**
     * Whether the game declares cues; together with Common.DISABLE_ADS it decides whether the page
     * is loaded from onResume or only after the pre-roll.
     */
    private boolean hasCues;
    /**
     * Wall-clock time of the last page load; 0 means not started or already reported, which
     * sentIncrementGame and onPause both rely on.
     */
    private long startGameTime;
    /**
     * Set in onPause only if the game had started, so that onResume reloads it even on the cue
     * path.
     */
    private boolean gamePaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a game extra there is nothing to show, so the activity backs out at once;
        // sentIncrementGame then returns early because game is null.
        if ((game = (Game)getIntent().getSerializableExtra(PARAM_GAME)) == null) {
            onBackPressed();
            return;
        }

        // Published as the item now playing and cleared again in onDestroy.
        PlayingContentLiveData.instance().setCurrentItem(game);

        // A missing game URL falls back to a local asset page, so uri is never null after this
        // point.
        uri = Uri.parse(game.url == null ? "file:///android_asset/html/nonexistent.html" : game.url);
        hasCues = game.hasCues();
        if (game.orientation == null) game.orientation = "1"; // default for webgames is landscape
        setContentView(R.layout.activity_game);

        ImageView btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> onBackPressed());
        btnDone.setImageResource(R.drawable.exit_button_left);
        CODESViewUtils.applyPressedEffect(btnDone);
        webView = findViewById(R.id.game_view);
        setUpWebView(webView);

        // Default sizes when the game gives none: orientation "0" (portrait) gives 320x480,
        // anything else gives 480x320. A width of "0" skips all the scaling below.
        final String widthString = game.width != null ? game.width : ("0".equals(game.orientation) ? "320" : "480");
        final String heightString = game.height != null ? game.height : ("0".equals(game.orientation) ? "480" : "320");

        Timber.d("Width: %s", widthString);
        Timber.d("Height: %s", heightString);

        @SuppressWarnings("deprecation")
        Display display = getWindowManager().getDefaultDisplay();
        // The display is read once after requesting portrait and once after requesting landscape;
        // the x of each read is taken as the screen's short and long side.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Point sizePortrait = new Point();
        display.getSize(sizePortrait);
        int originalFullWidth = sizePortrait.x;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Point sizeLandscape = new Point();
        display.getSize(sizeLandscape);
        int originalFullHeight = sizeLandscape.x;
        // If both reads return the same x, the screen did not turn between them, so the long side
        // is taken from y instead. Example: both reads 1080x1920 give a width of 1080 and a height
        // of 1920.
        if (originalFullWidth == originalFullHeight) {
            sizeLandscape = new Point();
            display.getSize(sizeLandscape);
            originalFullHeight = sizeLandscape.y;
        }
        Timber.d("Original Full W: " + originalFullWidth + " H: " + originalFullHeight);

        if (!widthString.equals("0")) {
            // 50dp converted to pixels and rounded to the nearest integer, e.g. density 3.0 gives
            // 150.5, which becomes 150.
            final int closeButtonSize = (int) (Resources.getSystem().getDisplayMetrics().density * 50.0F + 0.5);
            float fullWidth = Math.min(originalFullWidth, originalFullHeight);
            float fullHeight = Math.max(originalFullWidth, originalFullHeight) - closeButtonSize; // Remove close button from usable height

            // For landscape the long side becomes the usable width and the short side, less the
            // close button, becomes the height; otherwise it is the reverse.
            if ("1".equals(game.orientation)) {
                fullWidth = Math.max(originalFullWidth, originalFullHeight);
                fullHeight = Math.min(originalFullWidth, originalFullHeight) - closeButtonSize; // Remove close button from usable height
            }
            // To exclude status bar from height
            final int statusHeight;
            // The system status bar height is looked up by resource name; if it is not found, 0 is
            // subtracted.
            final int statusBarHeightKey = getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (statusBarHeightKey > 0) statusHeight = getResources().getDimensionPixelSize(statusBarHeightKey);
            else statusHeight = 0;
            Timber.d("Status H: %s", statusHeight);

            fullHeight = fullHeight - statusHeight;

            Timber.d("Usable Width: " + fullWidth + " Height: " + fullHeight);

            // The game is scaled by the smaller of the two axis ratios so that it fits entirely.
            // Example: a 480x320 landscape game on 1920 by 858 usable pixels gives scaleW 4.0 and
            // scaleH 2.68125, so scale 2.68125 and a final size of 1287x858. Both strings are
            // parsed as floats, so a non-numeric size throws NumberFormatException.
            float scaleW = Float.parseFloat(widthString) > 0 ? fullWidth / Float.parseFloat(widthString) : 0;
            float scaleH = Float.parseFloat(heightString) > 0 ? fullHeight / Float.parseFloat(heightString) : 0;
            float scale = Math.min(scaleW, scaleH);
            float finalWidth = Float.parseFloat(widthString) * scale;
            float finalHeight = Float.parseFloat(heightString) * scale;
            Timber.d("Final W: " + finalWidth + " H: " + finalHeight);
            Timber.d("True W: " + fullWidth + " H: " + fullHeight);
            // Half of the leftover space goes on each side to centre the game; in the example
            // above paddingW is (int)(0.5 * 633) = 316 and paddingH is 0.
            int paddingW = (int) ((0.5f) * (fullWidth - finalWidth));
            int paddingH = (int) ((0.5f) * (fullHeight - finalHeight));
            Timber.d("Scale: %s", scale);
            Timber.d("Padding W: " + paddingW + " H: " + paddingH);

            // setInitialScale takes a percentage, so 2.68125 becomes 268.
            webView.setInitialScale((int) (scale * 100));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.setMargins(paddingW, paddingH, paddingW, paddingH);
            webView.setLayoutParams(layoutParams);
        }

        // With cues active, orientation and start wait for onPreRollCompleted; otherwise the
        // orientation is applied now and onResume loads the game.
        if (hasCues && !Common.DISABLE_ADS) loadCues();
        else setOrientation(uri, game.orientation);
    }

    // -------------------------------------------------------------------------------------------------------------
    // WEB
    // -------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private void setUpWebView(WebView webView) {
        Timber.d("setUpWebView");

        // Null check guards against a layout without the game view; all settings below apply only
        // to a found view.
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setFocusable(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setHorizontalScrollbarOverlay(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setVerticalScrollbarOverlay(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            // Wide viewport and overview mode work together with the initial scale set in
            // onCreate.
            webSettings.setUseWideViewPort(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            // DOM storage, database and app cache are on so that games can keep state; the cache
            // lives in the app's own cache directory under gameWebView/cache.
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(StorageManager.getOwnCacheDirectory(
                    webView.getContext().getApplicationContext(), "gameWebView/cache").getAbsolutePath());
        }
    }

    private void setOrientation(Uri uri, String orientation) {
        Timber.d("setOrientation: " + orientation + " " + uri);

        // A numeric last path segment in the URL takes priority over game.orientation; for example
        // a URL ending in /0 forces portrait.
        String orientationStr = uri.getLastPathSegment();
        int o = -1;

        if (orientationStr != null && TextUtils.isDigitsOnly(orientationStr)) o = Integer.parseInt(orientationStr);
        else if (TextUtils.isDigitsOnly(orientation)) o = Integer.parseInt(orientation);
        else Timber.w("Wrong requested orientation %s", orientation);

        // Only 0 and 1 change the orientation; any other value leaves the landscape request made
        // in onCreate in place.
        switch (o) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    /**
     * we should load cues for this game
     */
    private void loadCues() {
        // Results arrive through the ContentManager.OnCuesListener callbacks this activity
        // implements.
        ContentManager.getInstance().loadCues(this, false);
    }

    private void startGame() {
        Timber.d("startGame");

        if (webView != null) {
            // The start time is recorded only when the page is actually loaded, which is what
            // marks the game as started.
            webView.loadUrl(uri.toString());
            startGameTime = System.currentTimeMillis();
            // Announces the game start with this action so that receivers registered for it can
            // react.
            sendBroadcast(new Intent("com.prinorix.radio.RadioSettings.INTERRUPTED"));
        }
    }

    /**
     * send game information about duration
     */
    private void sentIncrementGame() {
        if (game == null) return;
        long endGameTime = System.currentTimeMillis();
        int durationInSeconds = 0;

        // Elapsed milliseconds are cut to whole seconds, e.g. 20500 ms gives 20 and 15999 ms gives
        // 15; only more than 15 seconds is reported.
        if (startGameTime > 0) durationInSeconds = ((int) (endGameTime - startGameTime)) / 1000;

        if (durationInSeconds > 15 && App.graph() != null && App.graph().apiClient() != null) {
            App.graph().apiClient().incrementGameViews(game, durationInSeconds);
        }
        // Resetting to 0 means a second call reports nothing and onPause no longer treats the game
        // as started.
        startGameTime = 0;
    }

    // -------------------------------------------------------------------------------------------------------------
    // LIFECYCLE
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Play time is sent after the back handling; startGameTime is still set here because
        // nothing resets it before this call.
        sentIncrementGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming reloads the url from the start, since onPause replaced the page; with cues
        // enabled, onPreRollCompleted starts it the first time, and a resume after a pause of the
        // started game starts it again.
        if (!hasCues || Common.DISABLE_ADS || gamePaused) startGame();
        gamePaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded before the page is replaced, so that onResume knows whether the game had been
        // running.
        gamePaused = startGameTime > 0;
        webView.loadUrl("file:///android_asset/html/nonexistent.html"); // load empty page to mute sound
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page is cleared and the view reference dropped, so startGame's null check skips any
        // later load.
        if (webView != null) webView.loadUrl("about:blank");
        webView = null;
        // Unregisters from ContentManager so that no cue callbacks reach the destroyed activity.
        ContentManager.getInstance().setOnCuesListener(null);
        PlayingContentLiveData.instance().setCurrentItem(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from AdsActivity, started with REQUEST_CODE_ADS, are handed to the
        // ContentManager cue handling.
        ContentManager.getInstance().onCuesResult(requestCode, resultCode, data);
    }

    // -------------------------------------------------------------------------------------------------------------
    // CUES
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onPreRollCompleted() {
        // The orientation is applied only after the pre-roll, so that the ad screen is not forced
        // into the game's orientation.
        if (uri != null && game != null) {
            setOrientation(uri, game.orientation);
            if (hasCues && !Common.DISABLE_ADS) startGame();
        }
    }

    @Override
    public void onAdShowingCompleted() {
        // The pre-roll position is passed; no playback position exists for a web game.
        ContentManager.getInstance().checkCues(ContentManager.PRE_ROLL_POSITION);
    }

    @Override
    public void onShowPreRoll(boolean startUp, List<Cue> cues) {
        // The ad screen is started for a result, which comes back through onActivityResult; the
        // category extra from this activity's intent is passed along.
        AdsActivity.startWith(this, ContentManager.REQUEST_CODE_ADS, game, cues, getIntent().getStringExtra("category"));
    }

    @Override
    public void onAdShowingCanceled() {
        // Cancelling the ad leaves the game; startGameTime is still 0 then, so no play time is
        // reported.
        onBackPressed();
    }

    @Override
    public void onAdClicked(Intent data) {
        // The click URL is handed back to the caller with result code 1 and the game closes
        // without loading.
        String url = data.getStringExtra("click_url");
        Intent intent = new Intent();
        intent.putExtra("click_url", url);
        setResult(1, intent);
        finish();
    }

    @Override
    public void onAllCuesCompleted() {} // do nothing

    @Override
    public void onShowPostRoll(List<Cue> cues) {} // do nothing

    @Override
    public void onMidRollSkipped() {} // do nothing

    @Override
    public void onShowMidRoll(List<Cue> cues) {} // do nothing
}
