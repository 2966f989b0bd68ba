/*
 * Shows a product offering cue during playback, taken from the first package of the current sync
 * cue. It fills a logo, up to three featured thumbnails with text, up to three available products,
 * a notice, a skip button and terms. When free-to-play applies, a countdown built from the stored
 * free-to-play timestamp updates the featured text every second. When it ends, it resets
 * free-to-play, rechecks stored poll submissions and closes the cue. A purchase starts from the
 * prompt: content moderators get premium at once, and others are routed to "upgrade" with the
 * product selected. The countdown timer is cancelled in onDestroy so it cannot fire afterwards.
 */
package com.prinorix.playback.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Product;
import com.prinorix.entity.cues.ProductOffering;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.FreeToPlay;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.playback.PlaybackFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.BgColorTextView;
import com.prinorix.ui.view.custom.ProductsLayout;
import com.prinorix.utils.AnimationUtils;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;
import com.prinorix.utils.notifications.NotificationUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class ProductOfferingFragment extends BaseCueFragment implements Utils.OnClickSpannableListener {
    public static final String TAG = "ProductOfferingFragment";

    /**
     * Underline colour for the featured text, taken from the theme and 0 (transparent) when there
     * is no theme.
     */
    @ColorInt
    protected int appSecondaryColor;
    /**
     * Underline thickness in pixels for the featured text, 0 without a theme.
     */
    protected int emphasizedTextUnderlineThicknessPx;

    private ProductOffering productOffering;
    private FontManager.Font secondaryFont;

    private ProductsLayout productsLayout;
    private LinearLayout featuredLayout;
    private BgColorTextView featuredView;
    private CountDownTimer timer;
    private ImageView logoView;
    private TextView noticeView;
    private TextView skipView;
    private TextView termsView;

    private ImageManager imageManager;

    public static ProductOfferingFragment newInstance() {
        return new ProductOfferingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appSecondaryColor = theme.map(Theme::getAppSecondaryColor).orElse(0);
        this.emphasizedTextUnderlineThicknessPx = theme.map(Theme::getEmphasizedTextUnderlineThicknessPx).orElse(0);

        secondaryFont = fontManager.getSecondaryFont();

        imageManager = App.graph().imageManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cue_product_offering, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoView = view.findViewById(R.id.logoView);
        featuredLayout = view.findViewById(R.id.featuredLayout);
        featuredView = view.findViewById(R.id.featuredView);
        productsLayout = view.findViewById(R.id.productsLayout);
        noticeView = view.findViewById(R.id.noticeView);
        skipView = view.findViewById(R.id.skipView);
        termsView = view.findViewById(R.id.termsView);

        // The logo is at most half the screen width, for example 540 px on a 1080 px screen.
        logoView.setMaxWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
        // Top margin is the edge margin plus 50 dp, and the sides and top use the full edge
        // margin.
        CODESViewUtils.setMargins(logoView, edgeMarginPx, edgeMarginPx + Utils.convertDpToPixels(50), edgeMarginPx, 0);

        featuredView.setUp(emphasizedTextUnderlineThicknessPx, appSecondaryColor);
        featuredView.setTypeface(fontManager.getPrimaryFont().getTypeFace());
        // Featured text is 1.5 times the secondary font size. The terms below use 0.7 times.
        featuredView.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondaryFont.getSize() * 1.5f);
        featuredView.setTextColor(textColor);
        CODESViewUtils.setMargins(promptView, edgeMarginPx);

        noticeView.setTypeface(secondaryFont.getTypeFace());
        noticeView.setTextColor(textColor);
        CODESViewUtils.setMargins(noticeView, edgeMarginPx);

        Utils.applyFont(skipView, fontManager.getPrimaryFont(), textColor);
        skipView.setBackgroundColor(appColor);
        CODESViewUtils.setMargins(skipView, edgeMarginPx);

        termsView.setTypeface(secondaryFont.getTypeFace());
        termsView.setTextColor(textColor);
        termsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondaryFont.getSize() * 0.7f);
        CODESViewUtils.setMargins(termsView, edgeMarginPx * 2);
        CODESViewUtils.setMarginsStartEnd(productsLayout, edgeMarginPx * 2);

        // Free-to-play state is set up with the view's context each time the view is created.
        VideoServiceLiveData.instance().initializeFreeToPlay(view.getContext());
    }

    @Override
    protected void updateContent() {
        Timber.d("update content");
        // Returns until the service is bound.
        if (!bound) {
            return;
        }

        Cue syncCue = cuesService.getCurrentSyncCue();

        if (syncCue == null || syncCue.getPackages().isEmpty()) {
            return;
        }

        // The cast throws if the cue's first package is not a ProductOffering.
        productOffering = (ProductOffering) syncCue.getPackages().get(0);

        updateLogoView(productOffering.getLogoUrl());
        updateFeatured(productOffering.getFeatured());
        // A value of -1 shows the featured text without the "Play in" countdown line. The timer
        // started below adds that line on each tick.
        updateFeaturedView(-1);
        updateProducts(productOffering.getPackages(), productOffering.getPrompt());
        updateNoticeView(productOffering.getNotice());
        updateSkipView(productOffering.getSkip());
        updateTerms(productOffering.getTerms());

        Video currentVideo = cuesService.getCurrentVideo();
        startTimerIfNeed(currentVideo);
    }

    /**
     * No countdown when free-to-play is disabled for this offering or not allowed for the video.
     * The interval comes from the free-to-play config only when that config is enabled, and is 0
     * otherwise, which starts no timer.
     */
    private void startTimerIfNeed(Video video) {
        if(isDisabledFreeToPlay() || !VideoServiceLiveData.instance().freeToPlayAllowed(video)) return;

        int interval = VideoServiceLiveData.instance().freeToPlayOptional()
                .filter(FreeToPlay::isEnabled)
                .map(FreeToPlay::getInterval).orElse(0);

        if(interval != 0) {
            startTimer(interval);
        }
    }

    private void updateProducts(List<CODESContentObject> products, String prompt) {
        // Only available products are kept, and at most the first three of them.
        List<Product> finalProducts = VideoServiceLiveData.instance().checkAvailableProducts(products).limit(3).collect(Collectors.toList());
        productsLayout.setProducts(finalProducts, prompt, this::onClickPrompt);
        // The separate prompt button is shown only for two or more products. With one product or
        // none, only the products layout gets the prompt. Both paths lead to onClickPrompt.
        updatePromptButton(finalProducts.size() <= 1 ? null : prompt);
    }

    private void startTimer(int interval) {
        // A timestamp of 0 or less means none is stored, and then no timer starts and the cue
        // stays open.
        long ts = SharedPreffUtils.getFreeToPlayTimeStamp();
        if (ts > 0) {
            // Remaining seconds are the interval minus the whole seconds since the timestamp. For
            // an interval of 600 with 120 s passed, this gives a 480 s countdown. At zero or
            // below, the cue closes at once.
            int seconds = (int) (interval - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - ts));
            if (seconds > 0) {
                // Only one countdown runs at a time, so a repeated updateContent restarts it
                // instead of adding a second one.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(seconds), 1000) {
                    @Override
                    public void onTick(long millis) {
                        // Remaining milliseconds are cut to whole seconds, so 479999 shows as 479.
                        updateFeaturedView(TimeUnit.MILLISECONDS.toSeconds(millis));
                    }

                    @Override
                    public void onFinish() {
                        // The notification is only cancelled while the fragment is resumed. The
                        // free-to-play reset, the poll submission check and closing happen in
                        // every case.
                        if (isResumed()) {
                            NotificationUtils.cancelFreeToPlayNotification(getContext());
                        }
                        VideoServiceLiveData.instance().queueResetFreeToPlay();
                        ContentManager.getInstance().checkPollSubmission();
                        closeCue();
                    }
                }.start();
            } else {
                closeCue();
            }
        }
    }

    private void updatePromptButton(String prompt) {
        // Null or empty hides the button.
        if (!TextUtils.isEmpty(prompt)) {
            promptView.setVisibility(View.VISIBLE);
            promptView.setText(prompt);
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    private void updateLogoView(String logoUrl) {
        if (!TextUtils.isEmpty(logoUrl)) {
            logoView.setVisibility(View.VISIBLE);
            imageManager.displayImage(logoUrl, logoView);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    protected void updateFeatured(List<CODESContentObject> packages) {
        // An empty list hides the featured row. The list must not be null.
        if (!packages.isEmpty()) {
            featuredLayout.setVisibility(View.VISIBLE);

            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int parentWidth = screenWidth;
            // Width is split over every package, although at most three are added. A 1080 px
            // screen with two packages and a 32 px edge margin gives 540, a child width of 508 and
            // a height of 725. The list is known to be non-empty here, so the division is never by
            // zero.
            int divWidth = parentWidth / packages.size();
            int childWidth = divWidth - edgeMarginPx;
            int childHeight = (int) (childWidth * 1.4285714285714286f); // ratio 7/10

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(childWidth, childHeight);
            // All thumbnails share this one params object, and weight 1 lets them split the row
            // evenly.
            layoutParams.weight = 1.0f;
            layoutParams.setMargins(edgeMarginPx/2, edgeMarginPx, edgeMarginPx/2, edgeMarginPx);
            // Old thumbnails are removed first, so repeated updates do not stack them.
            featuredLayout.removeAllViews();

            StreamSupport.stream(packages).limit(3).forEach(item -> {
                View view = initFeaturedView(item, layoutParams);
                if (view != null) featuredLayout.addView(view);
            });
        } else {
            featuredLayout.setVisibility(View.GONE);
        }
    }

    private View initFeaturedView(CODESContentObject packageItem, LinearLayout.LayoutParams layoutParams) {
        Context context = getContext();
        // Returns null when detached, and the caller then skips the item.
        if (context == null) return null;
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(layoutParams);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageManager.displayImage(packageItem.getThumbnailUrl(), imageView);

        View colorView = new View(context);
        colorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Masking the alpha of opaque black gives transparent, transparent, alpha 0x19 (about
        // 10%), alpha 0x99 (about 60%) and opaque black, in that order.
        int colors[] = {
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                Color.BLACK & 0x19FFFFFF,
                Color.BLACK & 0x99FFFFFF,
                Color.BLACK
        };
        colorView.setBackground(DrawableUtils.getGradientDrawable(colors, false));

        TextView textView = new TextView(getContext());
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.BOTTOM;
        textView.setLayoutParams(layoutParams1);
        textView.setMaxLines(2);
        textView.setText(packageItem.getName());
        textView.setTypeface(fontManager.getPrimaryItalicFont().getTypeFace());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontManager.getPrimaryItalicFont().getSize() * 0.6f);
        textView.setTextColor(textColor);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        ConfigurationManager.setShadowLayer(textView);
        CODESViewUtils.setMargins(textView, edgeMarginPx);

        View bgLayer = new View(getContext());
        // Black at alpha 0x88 (about 53%). It is added last with the FrameLayout's default params,
        // so it is drawn over the image, the gradient and the name.
        bgLayer.setBackgroundColor(0x88000000);

        frameLayout.addView(imageView);
        frameLayout.addView(colorView);
        frameLayout.addView(textView);
        frameLayout.addView(bgLayer);

        return frameLayout;
    }

    private void updateFeaturedView(long remainingSeconds) {
        // Falls back to empty text before an offering is loaded, for example if the timer ticks
        // early.
        String featuredText = productOffering != null? productOffering.getFeaturedText(): "";
        featuredView.setVisibility(View.VISIBLE);

        String time = "";
        // Negative values leave out the countdown line, and zero or more add "Play in", the
        // formatted time and a blank line before the featured text.
        if(remainingSeconds >= 0) {
            time = String.format("Play in %s\n\n", TimeUtils.formatElapsedTime((int) remainingSeconds));
        }
        // Each "<br />" in the featured text becomes a newline.
        featuredView.setText(String.format("%1$s%2$s", time, featuredText).replaceAll("<br />", "\n"));
    }

    private void updateNoticeView(String notice) {
        noticeView.setVisibility(View.VISIBLE);
        // An empty notice falls back to the cancel_any_time string, and the view is always
        // visible.
        noticeView.setText(TextUtils.isEmpty(notice) ? getString(R.string.cancel_any_time) : notice);
    }

    private void updateSkipView(Optional<ProductOffering.Skip> optional) {
        if(optional.isPresent()) {
            ProductOffering.Skip skip = optional.get();
            // The skip button needs a Skip present, skipping allowed and a non-empty prompt. In
            // every other case it is hidden.
            if (skip.canSkip() && !TextUtils.isEmpty(skip.getPrompt())) {
                skipView.setVisibility(View.VISIBLE);
                skipView.setText(skip.getPrompt());
                skipView.setOnClickListener(v -> onSkipSelected(skip.getLink()));
                CODESViewUtils.applyPressedEffect(skipView);
            } else {
                skipView.setVisibility(View.GONE);
            }
        } else {
            skipView.setVisibility(View.GONE);
        }
    }

    private void updateTerms(String terms) {
        if (!TextUtils.isEmpty(terms)) {
            termsView.setVisibility(View.VISIBLE);
            // Link taps in the spans are reported to onClickSpannableLink through this listener.
            Spannable spannable = StringUtils.makeSpannable(terms, 0.70f, postStatusAttributeColor, this);
            termsView.setText(spannable);

            MovementMethod linkMovementMethod = LinkMovementMethod.getInstance();
            // The link movement method lets the clickable spans in the terms receive taps.
            termsView.setMovementMethod(linkMovementMethod);
        } else {
            termsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onClickPrompt(View view) {
        // The beat animation runs even when no product is selected.
        AnimationUtils.beat(view);

        Product product = productsLayout.getSelectedProduct();

        if (product == null) {
            return;
        }

        // A logged-in content moderator is marked premium locally and completes the purchase
        // without going to the upgrade screen.
        if (UserInfoLiveData.isLoggedIn() && UserInfoLiveData.isContentModerator()) {
            UserInfoLiveData.setPremiumUser(true);
            onPurchaseCompleted();
        } else {
            AnalyticsManager.logEvent(R.string.event_product_offering_start_purchase);
            // The product is stored before routing so that the "upgrade" screen can read the
            // selection.
            VideoServiceLiveData.instance().selectProduct(product);
            RoutingManager.routeToNav("upgrade");
        }
    }

    /**
     * Closes the cue after an outside purchase. Unlike onPurchaseCompleted, it logs nothing and
     * does not recheck poll submissions.
     */
    public void purchased() {
        NotificationUtils.cancelFreeToPlayNotification(getContext());
        closeCue();
    }


    private void onPurchaseCompleted() {
        AnalyticsManager.logEvent(R.string.event_product_offering_purchase_completed);
        // Lets votes stored by PollFragment behind the premium gate be checked again now that the
        // user is premium.
        ContentManager.getInstance().checkPollSubmission();

        closeCue();
    }

    private void cancelParent() {
        // Only a parent PlaybackFragment is cancelled. Any other parent is left alone.
        if (getParentFragment() instanceof PlaybackFragment) {
            ((PlaybackFragment) getParentFragment()).cancel();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        Timber.i("ProductOffering cancelled");
        Context context = getContext();
        // The free-to-play notification is only set up while a context is available.
        if (context != null) {
            NotificationUtils.setUpFreeToPlayNotification(context);
        }
        AnalyticsManager.logEvent(R.string.event_product_offering_cancelled);
    }

    private void onSkipSelected(String link) {
        AnalyticsManager.logEvent(R.string.event_product_offering_skipped);
        // The free-to-play reset is queued on every skip path, before the link is looked at.
        VideoServiceLiveData.instance().queueResetFreeToPlay();
        if (!TextUtils.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            // A "local" link runs a cue through the service and closes this one, but only when
            // bound. When unbound nothing more happens and the cue stays open.
            if ("local".equals(uri.getScheme())) {
                if (bound) {
                    cuesService.runLocalCue(uri);
                    closeCue();
                }
            } else {
                // Any other link cancels the parent playback first and then routes to the link. An
                // empty link only closes the cue.
                cancelParent();
                RoutingManager.route(uri);
            }
        } else {
            closeCue();
        }
    }

    @Override
    public void onClickSpannableLink(String link) {
        // The link is added as a route, and then a parent PlaybackFragment is finished. The skip
        // path cancels the parent instead.
        RoutingManager.addRoute(link);
        if (getParentFragment() instanceof PlaybackFragment) {
            ((PlaybackFragment) getParentFragment()).finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the timer's onFinish from closing the cue or resetting
        // free-to-play after the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
