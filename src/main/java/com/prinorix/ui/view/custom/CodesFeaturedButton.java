/*
 * Builds a featured button that stacks several optional layers in one frame: a title, a rounded
 * icon with a progress mask behind it, a corner indicator, a notification badge and a small
 * icon-text label. Every layer starts hidden, and only the setter that configures it makes it
 * visible. setNotification and setIconText can subscribe to the shared user-info live data, bound
 * to the hosting activity's lifecycle. Those observers then refresh the points badge, or the level
 * text, icon tint and progress fill. Every observer added is kept in a list so
 * onDetachedFromWindow can unsubscribe it.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.row.Gamification;
import com.prinorix.entity.row.Level;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Indicator;
import com.prinorix.manager.configuration.Notification;
import com.prinorix.manager.configuration.Progress;
import com.prinorix.manager.configuration.Text;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

import timber.log.Timber;

public class CodesFeaturedButton extends FrameLayout {

    private TextView textView;;
    private RoundRectLayout imageLayout;
    private ImageView imageView;
    private ImageView indicatorView;
    private TextView notificationView;
    private TextView iconTextView;
    private ImageView mProgressImageMaskView;

    /**
     * Read once at construction; in this class it only supplies the badge background fallback in
     * setNotification.
     */
    private Optional<Theme> theme = ConfigurationManager.getTheme();

    /**
     * These three hold the last values passed to setStyling; within this class they are only
     * written.
     */
    private int cornerRadius = 0;
    private int borderColor = Color.BLACK;
    private float borderWidth = 0;
    /**
     * Each observer registered through addUserInfoObserver, kept so they can all be removed when
     * the view is detached.
     */
    private final List<Observer<UserInfo>> userInfoObservers = new ArrayList<>();

    public CodesFeaturedButton(Context context) {
        super(context);
        init();
    }

    public CodesFeaturedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodesFeaturedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CodesFeaturedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Children added later draw on top, so the z-order from bottom to top is title, image layer,
     * indicator, badge, icon text. Inside the image layer the mask is added first, so the icon
     * draws over the progress fill. The same centered MATCH_PARENT params object is reused for the
     * title and both image layers.
     */
    private void init() {
        textView = new TextView(getContext());
        LayoutParams textViewLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textViewLayoutParams.gravity = Gravity.CENTER;
        textView.setVisibility(View.GONE);
        addView(textView, textViewLayoutParams);

        imageLayout = new RoundRectLayout(getContext());

        mProgressImageMaskView = new ImageView(getContext());
        mProgressImageMaskView.setVisibility(View.GONE);
        mProgressImageMaskView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageLayout.addView(mProgressImageMaskView, textViewLayoutParams);

        imageView = new ImageView(getContext());
        imageView.setVisibility(View.GONE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageLayout.addView(imageView, textViewLayoutParams);

        LayoutParams imageViewLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageViewLayoutParams.gravity = Gravity.CENTER;
        addView(imageLayout, imageViewLayoutParams);

        indicatorView = new ImageView(getContext());
        indicatorView.setVisibility(View.GONE);
        indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(indicatorView);

        notificationView = new TextView(getContext());
        notificationView.setVisibility(View.GONE);
        notificationView.setLines(1);
        // The badge and the icon text show "0" until a digits-only value or an observer update
        // replaces it.
        notificationView.setText("0");
        addView(notificationView);

        iconTextView = new TextView(getContext());
        iconTextView.setVisibility(View.GONE);
        iconTextView.setLines(1);
        iconTextView.setText("0");
        addView(iconTextView);

        // Turning off clipping lets children placed partly outside the button, such as an
        // indicator pushed out by its margins, still be drawn.
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setTitle(String title, FontManager.Font font) {
        textView.setText(title);
        textView.setTypeface(font.getTypeFace());
        textView.setTextColor(font.getColor());
        textView.setTextSize(font.getSize());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * The indicator's x, y, width and height are fractions of widthPixels. With x=0.1, y=0.05,
     * width=height=0.3, widthPixels=200 and marginPixels=8, it is 60x60 px. Its left margin is
     * 20+8=28 and its top margin is 10-8=2, both measured from a vertically centered position.
     */
    public void setIndicator(Indicator indicator, final int widthPixels, final int marginPixels) {
        float x = indicator.getX() != null ? (indicator.getX() * widthPixels) : -0.20f;
        float y = indicator.getY() != null ? (indicator.getY() * widthPixels) : -0.20f;
        float width = indicator.getWidth() != null ? (indicator.getWidth() * widthPixels) : -0.40f;
        float height = indicator.getHeight() != null ?  (indicator.getHeight() * widthPixels) : -0.40f;
        
        LayoutParams layoutParams = new LayoutParams((int)width, (int)height);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        layoutParams.setMargins((int)x + marginPixels, (int)y - marginPixels, 0, 0);
        indicatorView.setLayoutParams(layoutParams);
        setIcon(indicatorView, indicator.getIcon());
    }

    /**
     * The badge uses the error font and sits at the top end corner. Its corner radius is half the
     * font size in pixels, which gives a pill shape.
     */
    public void setNotification(Notification notification) {
        FontManager.Font font = App.graph().fontManager().getErrorFont();

        LayoutParams notificationLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notificationLayoutParams.gravity = Gravity.END| Gravity.TOP;

        notificationView.setLayoutParams(notificationLayoutParams);
        notificationView.setPadding(10, 0, 10, 0);
        notificationView.setVisibility(View.VISIBLE);
        Utils.applyFont(notificationView, font);
        notificationView.setTextColor(notification.getColor());

        int backgrounColor = notification.getBackgroundColor();
        // A background color of 0 means none was configured, so the theme's app color is used, or
        // 0 when there is no theme.
        if (backgrounColor == 0) {
            backgrounColor = theme
                    .map(Theme::getAppColor)
                    .orElse(0);
        }
        notificationView.setBackground(DrawableUtils.getRoundDrawable(
                backgrounColor,
                Utils.convertDpToPixels(font.getSize()) / 2f));

        // isDigitsOnly rejects signs and decimal points, so a value such as "-3" or "2.5" leaves
        // the previous text in place.
        if (!TextUtils.isEmpty(notification.getValue()) && TextUtils.isDigitsOnly(notification.getValue())) {
            notificationView.setText(notification.getValue());
        }

        //Add current user listener
        if (notification.trackCurrentUserPoints()) {
            // Observing needs a LifecycleOwner, so this only happens when the context is an
            // AppCompatActivity. Each call adds another observer, and onDetachedFromWindow removes
            // them.
            Context context = getContext();
            if (context instanceof AppCompatActivity)
                UserInfoLiveData.instance().observe((AppCompatActivity) context, addUserInfoObserver(new Observer<UserInfo>() {
                    @Override
                    public void onChanged(UserInfo userInfo) {
                        if (userInfo != null) {
                            // Only the points from the user's gamification reach the badge; a user
                            // without gamification leaves it unchanged.
                            userInfo.getGamification().ifPresent(gamification -> updateUserPoints(gamification.getPoints()));
                        }
                    }
                }));
        }
    }

    /**
     * Mirrors setNotification for the level label, but uses the secondary font, a transparent
     * background and centered text, and tracks the user's level instead of points.
     */
    public void setIconText(Text text) {
        FontManager.Font font = App.graph().fontManager().getSecondaryFont();

        LayoutParams notificationLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notificationLayoutParams.gravity = Gravity.END | Gravity.TOP;

        iconTextView.setLayoutParams(notificationLayoutParams);
        iconTextView.setPadding(10, 0, 10, 0);
        iconTextView.setVisibility(View.VISIBLE);
        Utils.applyFont(iconTextView, font);
        iconTextView.setTextColor(text.getColor());
        iconTextView.setBackgroundColor(Color.TRANSPARENT);
        iconTextView.setGravity(Gravity.CENTER);

        if (!TextUtils.isEmpty(text.getValue()) && TextUtils.isDigitsOnly(text.getValue())) {
            iconTextView.setText(text.getValue());
        }

        //Add current user listener
        if (text.trackCurrentUserLevel()) {
            Context context = getContext();
            if (context instanceof AppCompatActivity)
                UserInfoLiveData.instance().observe((AppCompatActivity) context, addUserInfoObserver(new Observer<UserInfo>() {
                    @Override
                    public void onChanged(UserInfo userInfo) {
                        if (userInfo != null) {
                            updateLevel(userInfo.getGamification());
                        }
                    }
                }));
        }
    }

    /**
     * When gamification is present, the level value becomes the label text and the level color
     * tints the icon. The progress mask is refreshed in either case, so an empty Optional still
     * resets the fill level and tint.
     */
    public void updateLevel(Optional<Gamification> gamificationInfo) {
        Timber.d("Update level");

        gamificationInfo
                .map(Gamification::getLevel)
                .ifPresent(level -> {
                    iconTextView.setText(level.getValue());
                    setIconColorFilter(level.getColorInt());
                });
        updateProgressMaskDrawable(gamificationInfo);
    }

    /**
     * The mask is looked up by name and wrapped in a ClipDrawable anchored at the bottom and
     * clipped vertically, so rising progress fills it upward. The current user's gamification is
     * applied at once instead of waiting for the next live-data change.
     */
    public void setProgressMask(Progress progress) {
        Drawable progressMask = Utils.getDrawableByName(getContext(), progress.getMask());
        if (progressMask != null) {
            mProgressImageMaskView.setVisibility(View.VISIBLE);
            mProgressImageMaskView.setImageDrawable(new ClipDrawable(progressMask, Gravity.BOTTOM, ClipDrawable.VERTICAL));
            updateProgressMaskDrawable(UserInfoLiveData.instance().getUserInfo()
                    .flatMap(UserInfo::getGamification)
                    .or(Optional::empty));
        }
    }

    /**
     * Does nothing until setProgressMask has installed a drawable; only setProgressMask puts a
     * drawable on this view, always a ClipDrawable.
     */
    private void updateProgressMaskDrawable(Optional<Gamification> gamification) {
        ClipDrawable timer = (ClipDrawable) mProgressImageMaskView.getDrawable();
        if (timer == null) return;
        int progress = Utils.getProgressFromGamification(gamification);
        int levelColorInt = gamification.map(Gamification::getLevel).map(Level::getColorInt).orElse(0);
        // ClipDrawable levels run from 0 to 10000, so a progress of 40 becomes level 4000 and
        // shows the bottom 40% of the mask.
        timer.setLevel(progress * 100);
        timer.setColorFilter(levelColorInt, PorterDuff.Mode.SRC_ATOP);
        // 204 of 255 draws the fill at 80% opacity.
        timer.setAlpha(204);
    }

    /**
     * Non-numeric strings are ignored. A value of zero hides the badge, and a positive value is
     * shown formatted.
     */
    private void updateUserPoints(String points) {
        if(!TextUtils.isEmpty(points) && TextUtils.isDigitsOnly(points)) {
            int pointsValue = Integer.parseInt(points);
            if (pointsValue > 0) {
                notificationView.setText(StringUtils.formattedAsNumber(pointsValue));
                notificationView.setVisibility(View.VISIBLE);
                // Measuring with unspecified size gives the text's natural width. That width
                // replaces the MATCH_PARENT width set in setNotification, so the badge hugs its
                // number.
                notificationView.measure(0, 0);
                notificationView.getLayoutParams().width = notificationView.getMeasuredWidth();
            }
            else {
                notificationView.setVisibility(View.GONE);
            }
        }
    }

    public void setIcon(String str) {
        setIcon(imageView, str);
    }

    /**
     * A placeholder of 0 falls back to the default profile placeholder used by the two-argument
     * overload.
     */
    public void setIcon(String str, int placeholder) {
        if (placeholder != 0) {
            setIcon(imageView, str, placeholder);
        }
        else {
            setIcon(imageView, str);
        }
    }

    /**
     * The listener goes to the title and icon children, not to this frame. The indicator gets its
     * listener cleared but still receives the pressed effect.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        textView.setOnClickListener(l);
        CODESViewUtils.applyPressedEffect(textView);

        imageView.setOnClickListener(l);
        CODESViewUtils.applyPressedEffect(imageView);

        indicatorView.setOnClickListener(null);
        CODESViewUtils.applyPressedEffect(indicatorView);
    }

    private void setIcon(ImageView icon, String str) {
        setIcon(icon, str, R.drawable.profile_placeholder);

    }

    /**
     * A null string leaves the view untouched and hidden if it was hidden. Network URLs load
     * through the image manager with the placeholder, and any other string is treated as a
     * drawable resource name. Both branches make the view visible.
     */
    private void setIcon(ImageView icon, String str, int placeholder) {
        if (str == null) {
            return;
        }
        if (URLUtil.isNetworkUrl(str)) {
            App.graph().imageManager().displayImageWithPlaceholder(str, icon, placeholder);
        } else {
            icon.setImageDrawable(Utils.getDrawableByName(getContext(), str));
        }
        icon.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the same observer, so it can be recorded and passed to observe in one expression.
     */
    private Observer<UserInfo> addUserInfoObserver(Observer<UserInfo> observer) {
        userInfoObservers.add(observer);
        return observer;
    }

    /**
     * The user info observers are tied to the activity, so they are removed here, when a rebuilt
     * toolbar drops this button.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (Observer<UserInfo> observer : userInfoObservers) {
            UserInfoLiveData.instance().removeObserver(observer);
        }
        userInfoObservers.clear();
    }

    public void setIconColorFilter(int color) {
        // Set on the view, so an icon that is unset or not loaded yet takes the tint when it arrives.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A null radius keeps the current corners. A border is applied only when a color is given: a
     * null width becomes 0, and the width is truncated to whole pixels.
     */
    public void setStyling(
            Integer radius,
            String color,
            Float width
    ) {
        if (radius != null) {
            this.cornerRadius = radius;
            this.imageLayout.setCornerRadius(radius);
        }

        if(color != null) {
            this.borderColor = Utils.parseColor(color);
            this.borderWidth = width != null ? width : 0f;
            this.imageLayout.setBorderPx(borderColor, (int)borderWidth);
        }
    }
}
