/*
 * Shows an ad that offers two choices as two square image buttons with a title each, and reports
 * which one the user picks to the ads service. When the view is created it wires clicks, applies
 * the primary font and shadows, and sizes the views from the parent fragment's video size format.
 * On TV it also adds a padding-based focus cue. Each updateUi call re-sizes the views, fills
 * titles and images from the first package of the opt cue, then starts or resumes the ad timer. A
 * click stops the timer and passes choice index 0 or 1, and Enter clicks whichever view has focus.
 */
package com.prinorix.playback.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.ad.AdOpVideo;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import timber.log.Timber;

public class AdsOptFragment extends AdsBaseFragment {

    private ImageManager imageManager;
    private ImageView choice1Button;
    private ImageView choice2Button;
    private TextView choiceLeftText;
    private TextView choiceRightText;
    private TextView choiceTopText;
    private FontManager.Font primaryFont;
    private View titleLayout;

    /**
     * Gets the image manager at construction, so it is ready before any lifecycle callback runs.
     */
    public AdsOptFragment() {
        imageManager = App.graph().imageManager();
    }

    public static AdsOptFragment newInstance() {
        return new AdsOptFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreate runs before onViewCreated, where setUpTopView reads it. If
        // it is null, the text views keep their layout typeface and size.
        primaryFont = App.graph().fontManager().getPrimaryFont();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ads_opt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleLayout = view.findViewById(R.id.rlTitle);

        choice1Button = view.findViewById(R.id.button_choice1);
        // The fragment itself is the listener, and onClick routes by view id.
        choice1Button.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(choice1Button);

        choice2Button = view.findViewById(R.id.button_choice2);
        choice2Button.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(choice2Button);

        choiceLeftText = view.findViewById(R.id.choice_left_text);
        choiceRightText = view.findViewById(R.id.choice_right_text);
        setUpTopView(choiceLeftText);
        setUpTopView(choiceRightText);

        choiceTopText = view.findViewById(R.id.choice_top_text);
        setUpTopView(choiceTopText);

        // Needs every view found above, because it writes their layout params. updateUi calls it
        // again later.
        updateDimensions();
        if (Common.isTV()) {
            // Focus listeners are only set on TV, where focus replaces touch.
            choice1Button.setOnFocusChangeListener((v, hasFocus) -> onFocusChange(v, hasFocus));
            choice2Button.setOnFocusChangeListener((v, hasFocus) -> onFocusChange(v, hasFocus));
        }
    }

    private void onFocusChange(View v, boolean hasFocus) {
        // A focused button gets no padding, so its image fills the whole bounds. An unfocused one
        // is inset by 10dp on every side, so it looks smaller.
        int padding = v.isFocused() ? 0 : Utils.convertDpToPixels(10f);
        v.setPadding(padding, padding, padding, padding);
    }

    private void updateDimensions() {
        // Runs only when a parent fragment is present. Otherwise the views keep their inflated
        // sizes.
        parentFragment.ifPresent(h-> {
            int imageSize;
            int textSize;
            int titleHeight;
            // Sizes come from the whole screen width. On a 1080px-wide screen, format 0 gives
            // 360px squares at text size 16, and the top text is INVISIBLE, so it keeps its space.
            if (h.getVideoSizeFormat() == 0) {
                imageSize = Resources.getSystem().getDisplayMetrics().widthPixels / 3;
                textSize = 16;
                titleHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
                choiceTopText.setVisibility(View.INVISIBLE);
            } else if (h.getVideoSizeFormat() == 1) {
                // On a 1080px-wide screen this is 1080 * 0.4 / 3 = 144px squares. The top text is
                // GONE here, so it frees its space for the smaller layout.
                imageSize = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.4f / 3f);
                textSize = 12;
                titleHeight = Utils.convertDpToPixels(30f);
                choiceTopText.setVisibility(View.GONE);
            } else {
                // Any other format value gives quarter-width squares (270px on a 1080px screen),
                // larger text and a visible top text.
                imageSize = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
                textSize = 20;
                titleHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
                choiceTopText.setVisibility(View.VISIBLE);
            }

            choice1Button.getLayoutParams().width = imageSize;
            choice1Button.getLayoutParams().height = imageSize;
            choice2Button.getLayoutParams().width = imageSize;
            choice2Button.getLayoutParams().height = imageSize;
            // The title widths match the square button size, so each title spans its button's
            // width.
            choiceLeftText.getLayoutParams().width = imageSize;
            choiceRightText.getLayoutParams().width = imageSize;
            // setTextSize(int) is in sp, and it overrides the font size set by setUpTopView,
            // because this runs after it.
            choiceTopText.setTextSize(textSize);
            choiceLeftText.setTextSize(textSize);
            choiceRightText.setTextSize(textSize);
            titleLayout.getLayoutParams().height = titleHeight;
        });
    }

    private void setUpTopView(TextView textView) {
        if (textView != null && primaryFont != null) {
            textView.setTypeface(primaryFont.getTypeFace());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, primaryFont.getSize());
        }
        // The shadow is applied even when the font is missing.
        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_choice1:
                Timber.d("choice 1 pressed");
                // Nothing is reported until the service is bound. The timer is stopped before the
                // choice is passed on.
                if (bound) {
                    adsService.stopTimer();
                    // Index 0 is the first package, which is shown on the left.
                    adsService.onOpenChoiceAd(0);
                }
                break;
            case R.id.button_choice2:
                Timber.d("choice 2 pressed");
                if (bound) {
                    adsService.stopTimer();
                    adsService.onOpenChoiceAd(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void attachContent() {
        // Fills the views first, then hides the loading layout.
        updateUi();
        updateLoadingLayoutVisibility(false);
    }

    @Override
    protected void initContent() {
        // updateUi touches the views, so it is skipped when there is no view yet.
        if (getView() != null) {
            updateUi();
        }
    }

    @Override
    public void updateUi() {
        super.updateUi();
        updateDimensions();
        if (bound) {
            // Both choices come from the first package of the opt cue, cast to AdOpVideo. Its
            // first package feeds the left text and button 1, and its second package feeds the
            // right text and button 2.
            Cue cue = adsService.getOptCue();
            String titleChoice1 = ((AdOpVideo)cue.getPackages().get(0)).getFirstPackage().getTeaser().getTitle();
            // An empty title leaves the text already shown.
            if (!TextUtils.isEmpty(titleChoice1)) {
                choiceLeftText.setText(titleChoice1);
            }
            String titleChoice2 = ((AdOpVideo)cue.getPackages().get(0)).getSecondPackage().getTeaser().getTitle();
            if (!TextUtils.isEmpty(titleChoice2)) {
                choiceRightText.setText(titleChoice2);
            }
            String imageUrl = ((AdOpVideo)cue.getPackages().get(0)).getFirstPackage().getTeaser().getImageUrl();
            // An empty URL leaves the button's current image.
            if (!TextUtils.isEmpty(imageUrl)) {
                imageManager.displayImageWithBorder(imageUrl, choice1Button, R.drawable.avatar_placeholder);
            }
            imageUrl = ((AdOpVideo)cue.getPackages().get(0)).getSecondPackage().getTeaser().getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                imageManager.displayImageWithBorder(imageUrl, choice2Button, R.drawable.avatar_placeholder);
            }
            // Starts the timer when the cue is not playing yet, and otherwise resumes the paused
            // ads.
            if (!adsService.isCuePlaying()) {
                adsService.startTimer();
            } else {
                adsService.resumeAds();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Common.isTV()) {
            // Gives button 2 its unfocused padding, then focuses button 1. Button 1's focus
            // listener then clears its own padding.
            onFocusChange(choice2Button, false);
            choice1Button.requestFocus();
        }
    }

    @Override
    protected boolean onKeyEnterPressed() {
        // Returns true only when the activity exists and some view holds focus. That view is
        // clicked, so a focused choice button goes through onClick.
        boolean consumed = false;
        if (getActivity() != null) {
            View selectedView = getActivity().getCurrentFocus();
            if (selectedView != null) {
                selectedView.performClick();
                consumed = true;
            }
        }
        return consumed;
    }
}
