/*
 * Reads content, cues and an optional category from the intent, and keeps only the ad cues that
 * AdFragment can show. It plays them one at a time by replacing the content view with a new
 * AdFragment. The fragment reports through the listener methods: a finish moves adIndex to the
 * next cue or ends the run, while a cancel or a click ends it at once. adIndex is the state shared
 * by showAd, the callbacks and the saved instance state.
 */
package com.prinorix.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.cues.Cue;
import com.prinorix.ui.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Plays the ad cues of a pre-roll one after another, each in an AdFragment, and returns the
 * outcome to the caller: RESULT_CLOSED when an ad is closed, RESULT_CLICKED with the
 * "click_url" extra when one is clicked, RESULT_FINISHED when all have played. The caller hands
 * the result to ContentManager.onCuesResult.
 */
public class AdsActivity extends BaseAppCompatActivity implements AdFragment.AdFragmentListener {

    /**
     * 0 equals Activity.RESULT_CANCELED, so an activity that ends without a result set also reads
     * as closed.
     */
    private static final int RESULT_CLOSED = 0;
    private static final int RESULT_CLICKED = 1;
    private static final int RESULT_FINISHED = 2;

    private static final String PARAM_CONTENT = "param_content";
    private static final String PARAM_CUES = "param_cues";
    private static final String PARAM_CATEGORY = "category";
    private static final String KEY_AD_INDEX = "ad_index";
    private static final List<String> AD_CHILD_TYPES = Arrays.asList(
            Cue.ChildType.STATIC, Cue.ChildType.VIDEO, Cue.ChildType.VAST, Cue.ChildType.OP_VIDEO);

    private CODESContentObject content;
    private List<Cue> cues = new ArrayList<>();
    private String category;
    private int adIndex = 0;

    public static void startWith(Activity activity, int requestCode, CODESContentObject content, List<Cue> cues) {
        startWith(activity, requestCode, content, cues, null);
    }

    public static void startWith(Activity activity, int requestCode, CODESContentObject content, List<Cue> cues, String category) {
        activity.startActivityForResult(createIntent(activity, content, cues, category), requestCode);
    }

    /**
     * The result comes back to the fragment's onActivityResult.
     */
    public static void startWith(Fragment fragment, int requestCode, CODESContentObject content, List<Cue> cues) {
        // A detached fragment has no context to build the intent from, so nothing starts and the
        // caller gets no result.
        if (fragment.getContext() == null) {
            return;
        }
        fragment.startActivityForResult(createIntent(fragment.getContext(), content, cues, null), requestCode);
    }

    private static Intent createIntent(Context context, CODESContentObject content, List<Cue> cues, String category) {
        // The cues are copied into an ArrayList so that any List can be passed. A null list
        // becomes an empty one, which makes onCreate finish at once with RESULT_FINISHED.
        return new Intent(context, AdsActivity.class)
                .putExtra(PARAM_CONTENT, content)
                .putExtra(PARAM_CUES, cues != null ? new ArrayList<>(cues) : new ArrayList<Cue>())
                .putExtra(PARAM_CATEGORY, category);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = (CODESContentObject) getIntent().getSerializableExtra(PARAM_CONTENT);
        category = getIntent().getStringExtra(PARAM_CATEGORY);
        List<Cue> allCues = (List<Cue>) getIntent().getSerializableExtra(PARAM_CUES);
        // Only ad cues of the kinds AdFragment shows are played here; other cues belong to the
        // player.
        if (allCues != null) {
            cues = StreamSupport.stream(allCues)
                    .filter(cue -> cue != null && Cue.Type.AD.equals(cue.getCueType()))
                    .filter(cue -> AD_CHILD_TYPES.contains(cue.getChildType()))
                    .collect(Collectors.toList());
        }

        // Covers a null, empty or fully filtered list: the activity closes without showing
        // anything and reports all ads as played.
        if (cues.isEmpty()) {
            finishWithResult(RESULT_FINISHED, null);
            return;
        }

        // After recreation, the fragment manager restores the current AdFragment itself, so only
        // the index is read back. Calling showAd here would replace that fragment with a fresh
        // one.
        if (savedInstanceState == null) {
            showAd(0);
        } else {
            adIndex = savedInstanceState.getInt(KEY_AD_INDEX, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the position, so that adFinished continues from the right cue after recreation.
        outState.putInt(KEY_AD_INDEX, adIndex);
    }

    private void showAd(int index) {
        adIndex = index;
        Cue cue = cues.get(index);
        Timber.d("show ad %d of %d: %s", index + 1, cues.size(), cue.getChildType());
        boolean fromGame = content != null && ObjectType.GAME.isTypeFor(content);
        // The category, when given, names where the ad runs; otherwise the content id does.
        String id = category != null ? category : (content != null ? content.getId() : null);
        // Position and total are 1-based for display. For example, the second of three ads gets 2
        // and 3.
        AdFragment fragment = AdFragment.newInstance(content, fromGame, cue, id, false, 0f, index + 1, cues.size());
        // Allowing state loss lets an adFinished that arrives after onSaveInstanceState still swap
        // the fragment, though the swap may then be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }

    private void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void adCanceled() {
        finishWithResult(RESULT_CLOSED, null);
    }

    @Override
    public void adClicked(String link) {
        Intent data = new Intent();
        data.putExtra("click_url", link);
        finishWithResult(RESULT_CLICKED, data);
    }

    @Override
    public void adFinished() {
        // A finish that arrives after a close or a click has already ended the activity is
        // ignored, so no further ad starts and the result stays as set.
        if (isFinishing()) {
            return;
        }
        // For example, with three cues, the finishes at index 0 and 1 show the next ad, and the
        // finish at index 2 returns RESULT_FINISHED.
        if (adIndex + 1 < cues.size()) {
            showAd(adIndex + 1);
        } else {
            finishWithResult(RESULT_FINISHED, null);
        }
    }

    /**
     * Back closes the ad like its close button: the impression is logged and the caller is told.
     */
    @Override
    public void onBackPressed() {
        // adCanceled runs even when no AdFragment is found, so Back always ends the run with
        // RESULT_CLOSED.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof AdFragment) {
            ((AdFragment) fragment).cancel();
        }
        adCanceled();
    }
}
