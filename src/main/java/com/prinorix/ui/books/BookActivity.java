/*
 * Opens a book in the reading engine, sometimes after a run of ad cues, and reports how long it
 * was read. startActivity records the book as recently watched and packs the book, its asset
 * details and the user's narration and volume settings into the launch intent. onCreate publishes
 * the book as the current playing item. It then either loads the book at once or asks
 * ContentManager for cues with this activity as listener, and the cue callbacks lead on to
 * loadBook.
 */
package com.prinorix.ui.books;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.bookengine.BookEngineActivity;
import com.prinorix.entity.Book;
import com.prinorix.entity.cues.Cue;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.manager.ContentManager;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.List;

public class BookActivity extends BookEngineActivity implements ContentManager.OnCuesListener {
    public static final String PARAM_BOOK = "param_book";
    public static final String PARAM_HAS_CUES = "param_has_cues";
    public static final String PARAM_ADS_URL = "param_ads_url";

    private Book book;
    private long startGameTime;
    private boolean hasCues;

    /**
     * Stored volumes are divided by 100F, so a setting of 75 reaches the engine as 0.75; narration
     * is sent as enabled unless the preference disables it.
     */
    public static void startActivity(Context context, Book book, String adsUrl) {
        App.graph().localContentManager().addToRecentlyWatched(book);
        Intent starter = new Intent(context, BookActivity.class)
                .putExtra(PARAM_BOOK, book)
                .putExtra(PARAM_HAS_CUES, book.hasCues())
                .putExtra(PARAM_ADS_URL, adsUrl)
                .putExtra("param_id", book.getId())
                .putExtra("param_assets_path", book.url)
                .putExtra("param_assets_version", book.version)
                .putExtra("param_book_name", book.getName())
                .putExtra("param_splash_path", book.splashURL)
                .putExtra("param_narration_enabled", !SharedPreffUtils.isDisabledNarration())
                .putExtra("param_global_effects_volume", SharedPreffUtils.getEffectVolume() / 100F)
                .putExtra("param_background_music_volume", SharedPreffUtils.getMusicVolume() / 100F);
        Utils.startActivity(context, starter);
    }

    @Override
    public void loadBook() {
        super.loadBook();
        // Set after super.loadBook, so the reading timer starts only once the book is actually
        // loading and not while cues are being handled.
        startGameTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateNavBarColor(true);
        }

        Intent intent = getIntent();
        hasCues = intent.getBooleanExtra(PARAM_HAS_CUES, false);
        book = (Book) intent.getSerializableExtra(PARAM_BOOK);
        PlayingContentLiveData.instance().setCurrentItem(book);

        // Without cues, or with ads globally off, the ad flow is skipped; otherwise loadBook waits
        // for onAllCuesCompleted.
        if (!hasCues || Common.DISABLE_ADS) {
            loadBook();
        } else {
            ContentManager.getInstance().loadCues(this, false);
        }
    }

    /**
     * Dark gives a black bar; light gives a white bar plus the light-navigation-bar flag. onCreate
     * only calls this with true, and only on API 26 and above.
     */
    void updateNavBarColor(boolean isDark) {
        getWindow().setNavigationBarColor(isDark ? Color.BLACK : Color.WHITE);
        if (!isDark) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Whole seconds since loadBook: 20500 ms gives 20 and is sent, while 15000 ms gives 15 and is
     * not. A zero start time means no running session and yields 0, and resetting to 0 keeps a
     * second call from counting the same session twice.
     */
    private void sentIncrementGame() {
        long endGameTime = System.currentTimeMillis();
        int diff = (int) (endGameTime - startGameTime);
        int seconds = startGameTime > 0 ? (diff / 1000) : 0;
        if (seconds > 15) {
            App.graph().apiClient().incrementBookViews(book, seconds);
        }
        startGameTime = 0;
    }

    @Override
    public void closeBook() {
        super.closeBook();

        sentIncrementGame();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches this activity as the cue listener and clears the current playing item set in
        // onCreate.
        ContentManager.getInstance().setOnCuesListener(null);
        PlayingContentLiveData.instance().setCurrentItem(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to ContentManager without calling super. The pre-roll started
        // below uses REQUEST_CODE_ADS.
        ContentManager.getInstance().onCuesResult(requestCode, resultCode, data);
    }

    /**
     * The pre-roll completion, mid-roll skip, mid-roll and post-roll callbacks do nothing here;
     * only the pre-roll is acted on.
     */
    @Override
    public void onPreRollCompleted() {

    }

    @Override
    public void onMidRollSkipped() {

    }

    @Override
    public void onShowPreRoll(boolean didSkip, List<Cue> cues) {
        // The ad screen's result comes back through onActivityResult and is forwarded to
        // ContentManager.
        AdsActivity.startWith(this, ContentManager.REQUEST_CODE_ADS, book, cues);
    }

    @Override
    public void onShowMidRoll(List<Cue> cues) {

    }

    @Override
    public void onAdClicked(Intent data) {
        // Hands result code 1 and the ad's click_url back to the caller of this activity, then
        // finishes it.
        String clickUrl = data.getStringExtra("click_url");
        Intent clickIntent = new Intent();
        clickIntent.putExtra("click_url", clickUrl);
        setResult(1, clickIntent);
        finish();
    }

    @Override
    public void onShowPostRoll(List<Cue> cues) {

    }

    @Override
    public void onAdShowingCompleted() {
        // After an ad finishes, cues are checked again at the pre-roll position; loading the book
        // is left to onAllCuesCompleted.
        ContentManager.getInstance().checkCues(ContentManager.PRE_ROLL_POSITION);
    }

    @Override
    public void onAdShowingCanceled() {
        // A cancelled ad goes through the back-press path rather than loading the book.
        onBackPressed();
    }

    @Override
    public void onAllCuesCompleted() {
        loadBook();
    }
}
