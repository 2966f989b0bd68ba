/*
 * Tints a set of layered backgrounds by hue, saturation and value, and cross-fades from one tint
 * to the next. A section tag is lowercased and looked up in a static table of three-float arrays,
 * and ColorFilterGenerator turns the array into a ColorFilter. Every TransitionDrawable passed to
 * setDrawables then fades from the last applied filter to the new one. lastFilter carries the
 * current tint from call to call, so each fade starts where the previous one ended. A repeating
 * Handler task can instead step the hue once per second until it is toggled off.
 */
package com.prinorix.ui.utils.animate;

import android.graphics.ColorFilter;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;

import com.prinorix.ui.utils.ColorFilterGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AnimateBgHelper {

    /**
     * Keys are lowercase section tags, and each value is {hue, saturation, value} in the order
     * animateBackground reads them as hsv[0], hsv[1] and hsv[2]. Literals such as 040f or -060f
     * are decimal floats in Java, so the leading zeros do not make them octal.
     */
    public static final HashMap<String, float[]> backgroundsMap = new HashMap<>();

    //initialization of HashMap
    static {
        backgroundsMap.put("home", new float[]{0f, 1f, 0f});              //normal colors
        backgroundsMap.put("shows", new float[]{20f, 1.1f, -0.1f});              //normal colors
        backgroundsMap.put("games", new float[]{000f, 1.25f, 0.10f});              //normal colors
        backgroundsMap.put("radio", new float[]{040f, 1.25f, -0.10f});              //normal colors
        backgroundsMap.put("books", new float[]{-060f, 1.25f, -0.30f});            //normal colors
        backgroundsMap.put("tools", new float[]{-160f, 0.25f, -0.75f});             //normal colors
        backgroundsMap.put("search", new float[]{0f, 1f, 0f});              //normal colors

        //sub-categories
        backgroundsMap.put("shows_all", new float[]{20f, 1.25f, -0.20f});            //normal colors
        backgroundsMap.put("shows_boys", new float[]{20f, 1.25f, -0.20f});
        backgroundsMap.put("shows_girls", new float[]{100f, 1.0f, 0.50f});        //inverted values
        backgroundsMap.put("shows_action", new float[]{150f, 1.25f, -0.80f});        //normal colors
        backgroundsMap.put("shows_comedy", new float[]{-150f, 1.5f, 0.10f});
        backgroundsMap.put("shows_preschool", new float[]{54f, 2.1f, -0.30f});

        backgroundsMap.put("shows_educational", new float[]{-060f, 1.25f, -0.30f});
        backgroundsMap.put("shows_tg_ae", new float[]{-030f, 1.25f, -0.10f});
        backgroundsMap.put("shows_news", new float[]{150f, 1.25f, -0.80f});
        backgroundsMap.put("shows_boomgoggles", new float[]{000f, 1.25f, -0.10f});

        backgroundsMap.put("collections_null", new float[]{20f, 1.1f, -0.1f});                        // for shows(collections tab empty_tag(null))

        // games categories
        backgroundsMap.put("games_all", new float[]{54f, 1.75f, -0.20f});
        backgroundsMap.put("games_arcade", new float[]{53f, 1.25f, 0.10f});
        backgroundsMap.put("games_puzzle", new float[]{-100f, 1.0f, -0.30f});
        backgroundsMap.put("games_strategy", new float[]{20f, 1.5f, -0.90f});
        backgroundsMap.put("games_adventure", new float[]{-150f, 1.0f, -0.40f});
        backgroundsMap.put("games_sports", new float[]{190f, 1.0f, -1.20f});


    }

    /**
     * Length in milliseconds of each cross-fade, and also the delay between repeats of the
     * easter-egg task.
     */
    public static final int ANIMATION_DURATION = 1000;

    /**
     * Stays null until setDrawables is called, and while it is null nothing is animated and the
     * incoming filter is returned unchanged.
     */
    private List<TransitionDrawable> mListDrawables;
    /**
     * Starts from the parameters {0, 1, 0}, so the first fade begins from that tint.
     */
    private ColorFilter lastFilter = ColorFilterGenerator.adjustColor(0f, 1f, 0f);

    public void animateBackground(String tag) {
        Timber.d("animateBackground: %s", tag);
        ColorFilter newFilter = animateBackground(lastFilter, tag);
        // An unknown tag yields null, which leaves lastFilter untouched so the next fade still
        // starts from the tint on screen.
        if (newFilter != null) {
            lastFilter = newFilter;
        }
    }

    private ColorFilter animateBackground(ColorFilter colorFilter, String tag) {
        // Lowercasing with Locale.ENGLISH lets "Shows_All" match "shows_all" whatever the device
        // locale is, and a null tag throws here.
        float[] hsv = backgroundsMap.get(tag.toLowerCase(Locale.ENGLISH));
        if (hsv == null) {
            Timber.tag("RTA").e("Unknown section %s", tag);
            return null;
        }
        return animateBackground(colorFilter, hsv);
    }

    public void setDrawables(List<TransitionDrawable> listDrawables) {
        mListDrawables = listDrawables;
    }

    /**
     * Creates an animation transition between default and new HSV parameters
     * to provide colorFiltering effect for application main background.
     *
     * @param colorFilter the source ColorFilter. Can be null
     * @param hsv         new hue, saturation and value parameters for color filtering
     * @return new background color filter
     */
    public ColorFilter animateBackground(ColorFilter colorFilter, float[] hsv) {
        if (mListDrawables != null) {
            // hsv must hold at least three elements. Each drawable's layer 0 gets the outgoing
            // filter and layer 1 gets the incoming one, and startTransition fades from layer 0 to
            // layer 1.
            final ColorFilter newColorFilter = ColorFilterGenerator.adjustColor(hsv[0], hsv[1], hsv[2]);
            for (TransitionDrawable transDrawable : mListDrawables) {
                transDrawable.getDrawable(0).setColorFilter(colorFilter);
                transDrawable.getDrawable(1).setColorFilter(newColorFilter);
                transDrawable.startTransition(ANIMATION_DURATION);
            }
            return newColorFilter;
        }
        // Without drawables the caller's filter is handed back, so lastFilter never moves to a
        // tint that was never shown.
        return colorFilter;
    }

    // Easter egg animation
    private final Handler easterEggHandler = new Handler();
    private long easterEggStartTimestamp = 0;
    private boolean cycleAnimStarted = false;
    private Runnable easterEggRunnable = new Runnable() {
        @Override
        public void run() {
            // Hue grows by 75 for each whole second between the truncated start time and the
            // current time. For example, a start at second 100 read at second 103 gives 3 * 75 =
            // 225, with saturation and value fixed at 1 and 0.
            final float hue = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - easterEggStartTimestamp) * 75f;
            Timber.tag("EasterEgg").d("Hue: " + hue);
            final ColorFilter newCF = animateBackground(lastFilter, new float[]{hue, 1.0f, 0.0f});
            if (newCF != null) {
                lastFilter = newCF;
            }
            // Reposting itself keeps the cycle running once per ANIMATION_DURATION until
            // stopBackgroundAnimation removes it.
            easterEggHandler.postDelayed(this, ANIMATION_DURATION);
        }
    };

    public void easterEgg() {
        if (!cycleAnimStarted) {
            // Clearing pending callbacks first means only one repeating chain is ever queued.
            easterEggHandler.removeCallbacks(easterEggRunnable);
            easterEggStartTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            easterEggHandler.post(easterEggRunnable);
            cycleAnimStarted = true;
        } else {
            // A second call while the cycle is running toggles the effect off.
            stopBackgroundAnimation();
        }
    }

    public void stopBackgroundAnimation() {
        easterEggHandler.removeCallbacks(easterEggRunnable);
        cycleAnimStarted = false;
    }
}
