package com.draratro.nfx.largescreen.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draratro.nfx.android.internal.util.MultiDisplayInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SplitLayout, which can change the layout policy depending on devices, supports both 1-panel and 2-panel environment.
 * <p>
 * SplitLayout is based on LinearLayout.
 * </p>
 * <p>
 * <b>Orientation Policy</b> :
 * SplitLayout supports "Device" policy and "Strict" policy for configuring which orientation to use
 * in a 2-panel environment.
 * </p>
 * <p>
 * <b>Layout Weight Policy</b> :
 * SplitLayout supports "Device" policy and "Strict" policy for configuring whether children are sized by the
 * weight of LinearLayout.LayoutParams or split along the hinge between the displays.
 * </p>
 * <p>
 * In 1-panel environment, both policies have no effect and SplitLayout behaves like LinearLayout.
 * </p>
 * <p>
 * <b>Fit to parent</b> :
 * SplitLayout provides the method {@link #fitToParent(View)} to make a view fit to its parent.
 * The meaning of "fit to Parent" of this class is different from LinearLayout.LayoutParams#FILL_PARENT(MATCH_PARENT).
 * A child which is fit to parent covers the whole parent, and the other views become invisible.
 * </p>
 * <p>
 * <b>Animation</b>:
 * By default, SplitLayout uses animation when a) reverting from fit-to-parent state, b) getting in fit-to-parent state.
 * </p>
 * <p>
 * <b>Example </b>:
 * <pre>
 * {@code
 * <com.draratro.nfx.largescreen.widget.SplitLayout
 *     xmlns:android="http://schemas.android.com/apk/res/android"
 *     android:layout_width="fill_parent"
 *     android:layout_height="fill_parent"
 *     android:orientation="vertical"
 *     sony:orientationPolicy="device"
 *     sony:layoutWeightPolicy="device"
 *     >
 *     <ImageView
 *         android:id="@+id/image_view"
 *         android:layout_width="wrap_content"
 *         android:layout_height="fill_parent"
 *         android:layout_weight="1"
 *         sony:fit_to_parent="true"
 *         />
 *     <TextView
 *         android:id="@+id/text_view"
 *         android:layout_width="wrap_content"
 *         android:layout_height="fill_parent"
 *         android:layout_weight="1"
 *         />
 * </com.draratro.nfx.largescreen.widget.SplitLayout>
 * }
 * </pre>
 * </p>
 * @see android.widget.LinearLayout
 * @see android.widget.LinearLayout.LayoutParams
 */
public class SplitLayout extends LinearLayout {
    /**
     * Policy constants which regard to Device
     */
    public static final int DEVICE = 1;

    /**
     * Policy constants which regard to Strict
     */
    public static final int STRICT = 0;

    private Display mDefaultDisplay;

    private int mNumDisplay;

    /**
     * If there is no displays between 2 display, these are (0, 0).
     */
    private Point mHingePointLandscape;

    private int mOrientationPolicy = STRICT;

    private int mLayoutWeightPolicy = STRICT;

    private boolean setAnimation = true;

    private boolean mIsFitToParent = false;

    private final ArrayList<View> mVisibleViews = new ArrayList<View>();

    private boolean mNeedToRequestLayout = true;

    private int mOldOrientation = HORIZONTAL;

    private Map<View, Pair<Integer, Integer>> mOldParams = new HashMap<View, Pair<Integer, Integer>>(1);

    private Rect[] mChildrenRect;

    private static final String TAG = "SplitLayout";

    private static final boolean DEBUG = false;

    private static final boolean LOCAL_LOGV = DEBUG;

    private static final Point OFFSET_ZERO = new Point(0, 0);

    private static int mAnimationDuration = SplitLayout.DURATION_DEFAULT;

    private static final int DURATION_DEFAULT = 400;

    private static final int DELAY_DEFAULT = 20;

    /**
     * Constructor for xml layout.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public SplitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // initialize attribute "orientationPolicy"
        String value = attrs.getAttributeValue(null, "orientationPolicy");
        if (value != null && value.equals("device")) {
            // set device orientation policy
            mOrientationPolicy = DEVICE;
        }

        // initialize attribute "layoutWeightPolicy"
        value = attrs.getAttributeValue(null, "layoutWeightPolicy");
        if (value != null && value.equals("device")) {
            // set device layout weight policy
            mLayoutWeightPolicy = DEVICE;
        }

    }

    /**
     * Constructor for programmatically.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public SplitLayout(Context context) {
        super(context);
        init();
    }

    /**
     * This returns the LayoutParams that are created from the specified set of attributes.
     * 
     * @param attrs The attributes to build from.
     * @return built LayoutParams.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Set the orientation policy for SplitLayout in 2-panel environment.
     * 
     * @param policy DEVICE or STRICT
     * @exception IllegalArgumentException if you set other policy except DEVICE or STRICT.
     */
    public void setOrientationPolicy(int policy) {
        if (policy != DEVICE && policy != STRICT) {
            throw new IllegalArgumentException("Policy " + policy + " is not supported");
        }
        mOrientationPolicy = policy;
        requestLayout();
    }

    /**
     * Set the layout weight policy for SplitLayout in 2-panel environment.
     * 
     * @param policy {@link #DEVICE} or {@link #STRICT}
     * @exception IllegalArgumentException if you set other policy except DEVICE or STRICT.
     */
    public void setLayoutWeightPolicy(int policy) {
        if (policy != DEVICE && policy != STRICT) {
            throw new IllegalArgumentException("Policy " + policy + " is not supported");
        }
        mLayoutWeightPolicy = policy;
        requestLayout();
    }

    /**
     * Layout the given view occupying whole of its parent view. The other children become invisible.
     * If animation is enabled, the change is animated.
     * 
     * @param child one of the child of SplitLayout
     */
    public void fitToParent(View child) {
        // The animation is posted rather than run here, so it starts after the current call
        // returns. It begins from the child positions captured at this point.
        if (setAnimation) {
            FitToParentAnimation animation = new FitToParentAnimation(SplitLayout.this);
            animation.setTargetView(child);
            postDelayed(animation, 0);
        } else {
            fitToParentInternal(child);
        }
    }

    /**
     * Only one child keeps the flag: all others are cleared before the target is set.
     */
    private void fitToParentInternal(View child) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((LayoutParams)getChildAt(i).getLayoutParams()).setFitToParent(false);
        }
        LayoutParams params = (LayoutParams)child.getLayoutParams();
        params.setFitToParent(true);
        requestLayout();
        mIsFitToParent = true;
    }

    /**
     * Layout the n'th view in the children of this view occupying whole of its parent view. This is a short-cut for calling
     * {@link #fitToParent(View)}
     * 
     * @param index the index of the child to fit in a container.
     */
    public void fitToParent(int index) {
        fitToParent(getChildAt(index));
    }

    /**
     * Revert the view from fit-to-parent status to the split layout. If animation is enabled, the change is animated.
     */
    public void revertToSplit() {
        if (setAnimation) {
            postDelayed(new RevertAnimation(SplitLayout.this), 0);
        } else {
            revertToSplitInternal();
        }
    }

    /**
     * Get the current state.
     * 
     * @return true if current state is FitToParent
     */
    public boolean isFitToParent() {
        return mIsFitToParent;
    }

    private void revertToSplitInternal() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((LayoutParams)getChildAt(i).getLayoutParams()).setFitToParent(false);
        }
        requestLayout();
        mIsFitToParent = false;
    }

    /**
     * Set the flag if would like to use the animation. True enables the animation, false disables it. And, the default state is
     * enabled (true).
     * 
     * @param animate animation state.
     * 
     */
    public void setAnimate(boolean animate) {
        setAnimation = animate;
    }

    /**
     * Avoids the unnecessary calls for requesting layout.
     */
    @Override
    public void requestLayout() {
        // Layout requests from a temporary orientation switch are dropped here.
        if (!needToRequestLayout()) {
            return;
        }
        super.requestLayout();
    }

    /**
     * Returns a set of layout parameters with a width and a height of
     * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Checks whether the given layout parameters are SplitLayout's LayoutParams.
     * 
     * @param layoutParams Set of layout parameters to check
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams source = (LinearLayout.LayoutParams)layoutParams;
            LayoutParams params = new LayoutParams((MarginLayoutParams)source);
            params.weight = source.weight;
            params.gravity = source.gravity;
            return params;
        }
        if (layoutParams instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams)layoutParams);
        }
        return new LayoutParams(layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The hinge is stored in landscape coordinates, so in portrait its x and y are swapped
        // before use. A hinge at (0, 800) in landscape becomes (800, 0) here.
        Point adjustedHinge = mHingePointLandscape;
        if (!isLandscape(mDefaultDisplay)) {
            adjustedHinge = new Point(adjustedHinge.y, adjustedHinge.x);
        }
        // The orientation is only switched in 2-panel environment with device orientation policy and
        // strict layout weight policy, when the current orientation does not already match the hinge.
        if (mNumDisplay == 1
                || mOrientationPolicy != DEVICE
                || mLayoutWeightPolicy != STRICT
                || (adjustedHinge.y > 0 && getOrientation() == VERTICAL)
                || (adjustedHinge.x > 0 && getOrientation() == HORIZONTAL)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Change orientation temporary during onMeasure().
            if (adjustedHinge.y > 0) {
                overrideChildsLayoutParams(VERTICAL);
            } else {
                overrideChildsLayoutParams(HORIZONTAL);
            }
            // The orientation and the child sizes are swapped only for this measure pass and are
            // restored right after it, so the caller's settings are kept.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            restoreChildsLayoutParams();
        }
    }

    /**
     * If more than one child is flagged, the last flagged child is returned.
     */
    private View getFitToParentChild() {
        int childCount = getChildCount();
        View layoutChild = null;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams)child.getLayoutParams();
            if (params.isFitToParent()) {
                layoutChild = child;
            }
        }
        return layoutChild;
    }

    /**
     * {@inheritDoc} The features fit_to_parent, orientationPolicy and layoutWeightPolicy are achieved by this override.
     * 
     * @param changed This is a new size or position for this view
     * @param l Left position, relative to parent
     * @param t Top position, relative to parent
     * @param r Right position, relative to parent
     * @param b Bottom position, relative to parent
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The fit-to-parent branch runs only after the children's rects have been recorded once,
        // because the animations start from those rects.
        View layoutChild = getFitToParentChild();
        // The fit-to-parent child covers the whole parent; the other visible children become invisible.
        if (layoutChild != null && mChildrenRect != null) {
            mIsFitToParent = true;
            // The child covers the whole of this layout. Every other visible child is hidden and
            // remembered in mVisibleViews, so that only those children are shown again later.
            showAsFullScreen(layoutChild, l, t, r, b);
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child == layoutChild) {
                    // do nothing
                } else {
                    if (child.getVisibility() == VISIBLE) {
                        child.setVisibility(INVISIBLE);
                        mVisibleViews.add(child);
                    }
                }
            }
            return;
        } else {
            // Leaving the fit-to-parent state makes visible again only the children that this
            // layout hid itself. A child that was already invisible or gone stays that way.
            mIsFitToParent = false;
            for (View view : mVisibleViews) {
                view.setVisibility(VISIBLE);
            }
            mVisibleViews.clear();
        }

        Point adjustedHinge = mHingePointLandscape;
        if (!isLandscape(mDefaultDisplay)) {
            adjustedHinge = new Point(adjustedHinge.y, adjustedHinge.x);
        }
        // The super-class's layout is used unless a policy applies in the 2-panel environment.

        if (mNumDisplay != 2 || (mOrientationPolicy == STRICT && mLayoutWeightPolicy == STRICT)) {
            // by defaults
            super.onLayout(changed, l, t, r, b);
        } else if (mOrientationPolicy == DEVICE && mLayoutWeightPolicy == DEVICE) {
            onLayoutForDualScreen(changed, l, t, r, b);
        } else if (mOrientationPolicy == STRICT && mLayoutWeightPolicy == DEVICE) {
            // When the orientation runs across the hinge, the normal layout is used;
            // otherwise the children are split between the panels.
            if (adjustedHinge.y > 0 && getOrientation() == HORIZONTAL
                    || adjustedHinge.x > 0 && getOrientation() == VERTICAL) {
                super.onLayout(changed, l, t, r, b);
            } else {
                onLayoutForDualScreen(changed, l, t, r, b);
            }
        } else {
            // Device orientation with strict weights lays the children out along the hinge's axis,
            // temporarily switching the orientation when needed.
            if (adjustedHinge.y > 0 && getOrientation() == VERTICAL
                    || adjustedHinge.x > 0 && getOrientation() == HORIZONTAL) {
                super.onLayout(changed, l, t, r, b);
            } else {
                // Change orientation temporary during onLayout().
                if (adjustedHinge.y > 0) {
                    overrideChildsLayoutParams(VERTICAL);
                } else {
                    overrideChildsLayoutParams(HORIZONTAL);
                }
                super.onLayout(changed, l, t, r, b);
                restoreChildsLayoutParams();
            }
        }

        // For animation
        // Record the rect of each child only once, and layout again.
        if (mChildrenRect == null) {
            int count = getChildCount();
            mChildrenRect = new Rect[count];
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                mChildrenRect[i] = new Rect();
                child.getHitRect(mChildrenRect[i]);
            }
            requestLayout();
        }
    }

    private static boolean isLandscape(Display display) {
        // A square display counts as portrait.
        return display.getWidth() > display.getHeight();
    }

    // Splits the visible children between the two panels on either side of the hinge.
    private void onLayoutForDualScreen(boolean changed, int l, int t, int r, int b) {
        int totalCount = getChildCount();
        int count = 0;
        for (int i = 0; i < totalCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                count++;
            }
        }
        boolean isLandscape = isLandscape(mDefaultDisplay);

        Rect parentRect = new Rect();
        Point globalPoint = new Point();
        // The hinge is given in display coordinates, so this layout's global origin is subtracted
        // to convert it into local coordinates.
        getGlobalVisibleRect(parentRect, globalPoint);

        Point adjustedHinge = mHingePointLandscape;
        if (!isLandscape) {
            adjustedHinge = new Point(adjustedHinge.y, adjustedHinge.x);
        }
        Rect firstParentRect = new Rect();
        firstParentRect.left = 0;
        firstParentRect.top = 0;
        // With no offset along an axis, the first panel spans the full extent along that axis.
        firstParentRect.right = (adjustedHinge.x == 0) ? r - l
                : adjustedHinge.x - globalPoint.x;
        firstParentRect.bottom = (adjustedHinge.y == 0) ? b - t
                : adjustedHinge.y - globalPoint.y;

        Rect secondParentRect = new Rect();
        secondParentRect.left = (adjustedHinge.x == 0) ? 0 : adjustedHinge.x - globalPoint.x;
        secondParentRect.top = (adjustedHinge.y == 0) ? 0 : adjustedHinge.y - globalPoint.y;
        secondParentRect.right = r - l;
        secondParentRect.bottom = b - t;

        // visible count in first panel
        int firstCount = count / 2;
        // visible count in second panel
        int secondCount = count - firstCount;

        int base = 0;
        for (int i = 0; i < totalCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int cChild = base;

            Rect parentRect2;
            int caclCount;

            // cChild is the position among the visible children only, so a gone child takes no
            // slot.
            if (cChild < firstCount) {
                parentRect2 = firstParentRect;
                caclCount = firstCount;
            } else {
                parentRect2 = secondParentRect;
                caclCount = secondCount;
                cChild -= firstCount;
            }

            int cr, cb;
            int cl = parentRect2.left;
            int ct = parentRect2.top;
            cr = parentRect2.right;
            cb = parentRect2.bottom;

            int width = parentRect2.width();
            int height = parentRect2.height();

            // If the panels start at different left edges, they sit side by side and each panel's
            // width is divided among its children; otherwise they are stacked and the height is
            // divided. A 600 px wide panel with 2 children gives each child 300 px, at offsets 0
            // and 300.
            if (firstParentRect.left != secondParentRect.left) {
                width /= caclCount;
                cl += (width) * cChild;
                cr = cl + width;
            } else {
                height /= caclCount;
                ct += (height) * cChild;
                cb = ct + height;
            }

            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            child.measure(widthSpec, heightSpec);
            child.layout(cl, ct, cr, cb);

            base++;
        }
    }

    /**
     * The child is measured and laid out at exactly this layout's size, whatever its own layout
     * params say.
     */
    private void showAsFullScreen(View layoutChild, int l, int t, int r, int b) {
        int widthScreen = r - l;
        int heightScreen = b - t;
        int widthSpec = MeasureSpec.makeMeasureSpec(widthScreen, MeasureSpec.EXACTLY); // convert as the layout width
        int heightSpec = MeasureSpec.makeMeasureSpec(heightScreen, MeasureSpec.EXACTLY); // convert as the layout height
        layoutChild.measure(widthSpec, heightSpec);
        layoutChild.layout(l, t, r, b);
    }

    /**
     * requestLayout is suppressed only while setOrientation is called during measure or layout.
     */
    private boolean needToRequestLayout() {
        // False while the orientation is changed temporarily.
        if (!mNeedToRequestLayout) {
            return false;
        }
        return true;
    }

    /**
     * A child that is weighted along one axis has size 0 on that axis and MATCH_PARENT on the
     * other. These are swapped to match the new orientation. The previous values are kept as
     * (height, width) in mOldParams.
     */
    private void overrideChildsLayoutParams(int orientation) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();

            if (orientation == VERTICAL) {
                // A child weighted along the width is switched to be weighted along the height.
                if (params.height == LayoutParams.MATCH_PARENT && params.width == 0) {
                    mOldParams.put(child, new Pair<Integer, Integer>(params.height, params.width));
                    // overridden temporarily, restored by restoreChildsLayoutParams().
                    params.height = 0;
                    params.width = LayoutParams.MATCH_PARENT;
                }
            } else if (orientation == HORIZONTAL) {
                // A child weighted along the height is switched to be weighted along the width.
                if (params.height == 0 && params.width == LayoutParams.MATCH_PARENT) {
                    mOldParams.put(child, new Pair<Integer, Integer>(params.height, params.width));
                    // overridden temporarily, restored by restoreChildsLayoutParams().
                    params.height = LayoutParams.MATCH_PARENT;
                    params.width = 0;
                }
            }
        }

        // Change orientation silently, without requesting layout
        mOldOrientation = getOrientation();
        mNeedToRequestLayout = false;
        setOrientation(orientation);
        mNeedToRequestLayout = true;
    }

    /**
     * The orientation is restored first, again without requesting a layout, and then every child
     * size changed by overrideChildsLayoutParams is put back.
     */
    private void restoreChildsLayoutParams() {
        mNeedToRequestLayout = false;
        setOrientation(mOldOrientation);
        mNeedToRequestLayout = true;

        // copy to the attribute
        for (View key : mOldParams.keySet()) { // foreach Views
            Pair<Integer, Integer> params = mOldParams.get(key); // get the pair of old params
            ViewGroup.LayoutParams paramsKey = key.getLayoutParams(); // get the current(new) params
            paramsKey.height = params.first; // recover the height
            paramsKey.width = params.second; // recover the width
        }
        mOldParams.clear();
    }

    private void init() {
        // The display count and hinge are read once, at construction.
        MultiDisplayInfoImpl multiDisplayInfo = MultiDisplayInfoImpl.getInstance();
        mDefaultDisplay = multiDisplayInfo.getDefaultDisplay();
        mNumDisplay = multiDisplayInfo.getCount();
        // get the hinge between 2-panel.
        Point spHinge = getHinge(multiDisplayInfo);
        // The hinge is converted into landscape coordinates so that one value serves both
        // orientations.
        if (isLandscape(mDefaultDisplay)) {
            mHingePointLandscape = new Point(spHinge.x, spHinge.y);
        } else {
            mHingePointLandscape = new Point(spHinge.y, spHinge.x);
        }
    }

    /**
     * The result is (0, 0) when no display is offset along exactly one axis. Only one of x and y
     * is ever set.
     */
    private static Point getHinge(MultiDisplayInfoImpl multiDisplayInfo) {
        Point hinge = new Point(0, 0);
        int count = multiDisplayInfo.getCount();
        // Only the first display offset along a single axis counts; the loop stops there.
        for (int i = 0; i < count; i++) {
            int x = multiDisplayInfo.getOffsetX(i);
            int y = multiDisplayInfo.getOffsetY(i);
            // The first display offset along a single axis marks the hinge.
            if (x > 0 && y == 0) {
                hinge.x = x;
                break;
            } else if (x == 0 && y > 0) {
                hinge.y = y;
                break;
            }
        }
        return hinge;
    }

    /**
     * This animation grows the target child to fill the parent while shrinking the other children
     * toward the parent's edges along one axis. It steps every DELAY_DEFAULT ms until
     * mAnimationDuration has elapsed, then commits the state through fitToParentInternal.
     */
    private class FitToParentAnimation implements Runnable {
        private ViewGroup mParentView;

        private View mTargetView;

        private int orientation;

        private long mAnimationStartTime;

        private boolean isRunning = false;

        private int childCount;

        private int indexOfTarget = -1;

        private Rect mParentRect = new Rect();

        public FitToParentAnimation(ViewGroup parentView) {
            mParentView = parentView;
            mParentRect.set(0, 0, mParentView.getWidth(), mParentView.getHeight());
            // Under the device policy, the animation axis follows the display shape: vertical in
            // landscape, horizontal in portrait.
            if (mOrientationPolicy == DEVICE) {
                orientation = isLandscape(mDefaultDisplay) ? VERTICAL : HORIZONTAL;
            } else {
                orientation = ((LinearLayout)parentView).getOrientation();
            }
            childCount = mParentView.getChildCount();
            // This replaces the shared mChildrenRect with the current hit rects, so the animation
            // starts from what is on screen now.
            mChildrenRect = new Rect[childCount];
            for (int i = 0; i < childCount; i++) {
                View child = mParentView.getChildAt(i);
                mChildrenRect[i] = new Rect();
                child.getHitRect(mChildrenRect[i]);
            }
        }

        public void setTargetView(View target) {
            mTargetView = target;
            indexOfTarget = mParentView.indexOfChild(target); // get the index of target view
            int lastIndexOfTreded = -1; // index of another child which is already fit to parent
            for (int i = 0; i < childCount; i++) {
                LayoutParams params = (LayoutParams)mParentView.getChildAt(i).getLayoutParams();
                if (params.isFitToParent() && i != indexOfTarget) {
                    lastIndexOfTreded = i;
                }
            }
            // When a different child is already fit to parent, the target is currently hidden. Its
            // start rect is collapsed to the parent edge on the side it comes from, so it slides
            // in from that edge.
            if (lastIndexOfTreded >= 0) {
                Point adjustedHinge = mHingePointLandscape;
                if (!isLandscape(mDefaultDisplay)) {
                    adjustedHinge = new Point(adjustedHinge.y, adjustedHinge.x);
                }
                Rect rect = mChildrenRect[indexOfTarget];
                if (orientation != VERTICAL) {
                    if (adjustedHinge.y <= 0 || mOrientationPolicy != DEVICE) {
                        if (lastIndexOfTreded < indexOfTarget) {
                            rect.left = rect.right = mParentView.getRight();
                        } else {
                            rect.left = rect.right = mParentView.getLeft();
                        }
                        return;
                    }
                }

                if (lastIndexOfTreded < indexOfTarget) {
                    rect.top = rect.bottom = mParentView.getBottom();
                } else {
                    rect.top = rect.bottom = mParentView.getTop();
                }
            }
        }

        @Override
        public void run() {
            // A target that is not a child of this layout makes the animation do nothing.
            if (indexOfTarget == -1) {
                return; // skip processing
            }
            // set start time first
            if (!isRunning) {
                mAnimationStartTime = System.currentTimeMillis();
                isRunning = true;
            }

            // Elapsed time is clamped to the duration, so the last frame lands exactly on the
            // final rects.
            int elapsed = (int)(System.currentTimeMillis() - mAnimationStartTime);

            int duration = mAnimationDuration;
            if (elapsed >= duration) {
                elapsed = duration;
            }

            switch (orientation) {
            case HORIZONTAL:
                setChildrenLayoutHorizontal(elapsed);
                break;
            case VERTICAL:
                setChildrenLayoutVertical(elapsed);
                break;
            default:
                return;
            }

            // If the view is invisible by the last animation, make it visible.
            if (mTargetView.getVisibility() != VISIBLE) {
                // The target is made visible here because the previous fit-to-parent state may
                // have hidden it.
                mTargetView.setVisibility(VISIBLE);
            }

            if (elapsed < duration) {
                mParentView.postDelayed(this, DELAY_DEFAULT);
            } else {
                isRunning = false;
                fitToParentInternal(mTargetView);
            }
        }

        private void setChildrenLayoutVertical(int elapsed) {
            int widthSpec = MeasureSpec.makeMeasureSpec(mParentRect.width(), MeasureSpec.EXACTLY);
            // Run animation for all childeren.
            int duration = mAnimationDuration;
            for (int i = 0; i < childCount; i++) {
                View child = mParentView.getChildAt(i);
                if (child != null) {
                    int ct, cb, height;
                    height = mChildrenRect[i].height();
                    if (i == indexOfTarget) {
                        // Setting the target view to the parent's rect, animation moves the bottom-line for view.
                        height = height + (((mParentRect.height() - height) * elapsed) / duration);
                        ct = mChildrenRect[i].top + (((mParentRect.top - mChildrenRect[i].top) * elapsed) / duration);
                        cb = mChildrenRect[i].bottom
                                + (((mParentRect.bottom - mChildrenRect[i].bottom) * elapsed) / duration);
                    } else {
                        // The other children shrink to zero height. Those before the target move
                        // with the top edge, and those after it move with the bottom edge.
                        height = height - ((height * elapsed) / duration);
                        if (i < indexOfTarget) {
                            ct = mChildrenRect[i].top
                                    + (((mParentRect.top - mChildrenRect[i].top) * elapsed) / duration);
                            cb = ct + height;
                        } else {
                            int baseBottom = mChildrenRect[i].bottom;
                            cb = baseBottom
                                    + (((mParentRect.bottom - mChildrenRect[i].bottom) * elapsed) / duration);
                            ct = cb - height;
                        }
                    }
                    child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    child.layout(mChildrenRect[i].left, ct, mChildrenRect[i].right, cb);
                }
            }
        }

        private void setChildrenLayoutHorizontal(int elapsed) {
            int heightSpec = MeasureSpec.makeMeasureSpec(mParentRect.height(), MeasureSpec.EXACTLY);
            // Run animation for all childeren.
            int duration = mAnimationDuration;
            for (int i = 0; i < childCount; i++) {
                View child = mParentView.getChildAt(i);
                if (child != null) {
                    int cl, cr, width;
                    width = mChildrenRect[i].width();
                    if (i == indexOfTarget) {
                        // Setting the target view to the parent's rect, animation moves the right-line for view.
                        width = width + (((mParentRect.width() - width) * elapsed) / duration);
                        cl = mChildrenRect[i].left + (((mParentRect.left - mChildrenRect[i].left) * elapsed) / duration);
                        cr = mChildrenRect[i].right
                                + (((mParentRect.right - mChildrenRect[i].right) * elapsed) / duration);
                    } else {
                        width = width - ((width * elapsed) / duration);
                        if (i < indexOfTarget) {
                            cl = mChildrenRect[i].left
                                    + (((mParentRect.left - mChildrenRect[i].left) * elapsed) / duration);
                            cr = cl + width;
                        } else {
                            int baseRight = mChildrenRect[i].right;
                            cr = baseRight
                                    + (((mParentRect.right - mChildrenRect[i].right) * elapsed) / duration);
                            cl = cr - width;
                        }
                    }
                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
                    child.layout(cl, mChildrenRect[i].top, cr, mChildrenRect[i].bottom);
                }
            }
        }
    }

    /**
     * This animation moves every child from its current rect back to the split-state rects
     * recorded in mChildrenRect, then clears every fit-to-parent flag through
     * revertToSplitInternal.
     */
    private class RevertAnimation implements Runnable {
        private ViewGroup mParentView;

        private long mAnimationStartTime;

        private boolean isRunning = false;

        private Rect mParentRect = new Rect();
        private Rect[] mOldRect;
        private Rect[] mResetRect;

        private int childCount;

        public RevertAnimation(ViewGroup parentView) {
            mParentView = parentView;
            mParentView.getHitRect(mParentRect);

            childCount = mParentView.getChildCount();
            mOldRect = new Rect[childCount];
            mResetRect = new Rect[childCount];

            int orientation = getOrientation();
            int oldSelection = 0;
            for (int i = 0; i < childCount; i++) {
                LayoutParams params = (LayoutParams)mParentView.getChildAt(i).getLayoutParams();
                if (params.isFitToParent()) {
                    oldSelection = i;
                }
            }
            for (int i = 0; i < childCount; i++) {
                View child = mParentView.getChildAt(i);
                mOldRect[i] = new Rect();
                child.getHitRect(mOldRect[i]);

                // The children that are not fit to parent are on screen only as hidden views.
                // Their start rect is collapsed to the parent edge on their side, so they grow in
                // from that edge.
                if (i != oldSelection) {
                    Point adjustedHinge = mHingePointLandscape;
                    if (!isLandscape(mDefaultDisplay)) {
                        adjustedHinge = new Point(adjustedHinge.y, adjustedHinge.x);
                    }
                    if (orientation == VERTICAL || (adjustedHinge.y > 0 && mOrientationPolicy == DEVICE)) {
                        if (oldSelection < i) {
                            mOldRect[i].top = mOldRect[i].bottom = mParentView.getBottom();
                        } else {
                            mOldRect[i].top = mOldRect[i].bottom = mParentView.getTop();
                        }
                    } else {
                        if (oldSelection < i) {
                            mOldRect[i].left = mOldRect[i].right = mParentView.getRight();
                        } else {
                            mOldRect[i].left = mOldRect[i].right = mParentView.getLeft();
                        }
                    }
                }
                LayoutParams params = (LayoutParams)child.getLayoutParams();
                mResetRect[i] = new Rect();
                // A child without a recorded rect gets an empty target rect, so it shrinks to
                // nothing.
                if (i < mChildrenRect.length && mChildrenRect[i] != null) {
                    mResetRect[i].set(mChildrenRect[i]);
                }
                if (orientation == VERTICAL) {
                    int ch = params.height;
                } else {
                    int cw = params.width;
                }
            }
        }

        @Override
        public void run() {
            // set start time first
            if (!isRunning) {
                mAnimationStartTime = System.currentTimeMillis();
                isRunning = true;
            }

            int elapsed = (int)(System.currentTimeMillis() - mAnimationStartTime);

            // Eliminate over-run.
            int duration = mAnimationDuration;
            if (elapsed >= duration) {
                elapsed = duration;
            }

            setChildrenLayout(elapsed);

            if (elapsed < duration) {
                mParentView.postDelayed(this, DELAY_DEFAULT);
            } else {
                isRunning = false;
                revertToSplitInternal();
            }
        }

        private void setChildrenLayout(int elapsed) {
            // Run animation for all childeren.
            int duration = mAnimationDuration;
            for (int i = 0; i < childCount; i++) {
                View child = mParentView.getChildAt(i);
                if (child != null) {

                    int cl, cr, ct, cb, width, height;

                    // interpolate vertically from mOldRect to mResetRect
                    height = mOldRect[i].height() + ((mResetRect[i].height() - mOldRect[i].height()) * elapsed)
                            / duration;
                    ct = mOldRect[i].top + ((mResetRect[i].top - mOldRect[i].top) * elapsed) / duration;
                    cb = mOldRect[i].bottom + ((mResetRect[i].bottom - mOldRect[i].bottom) * elapsed) / duration;

                    // interpolate horizontally from mOldRect to mResetRect
                    width = mOldRect[i].width() + ((mResetRect[i].width() - mOldRect[i].width()) * elapsed) / duration;
                    cl = mOldRect[i].left + ((mResetRect[i].left - mOldRect[i].left) * elapsed) / duration;
                    cr = mOldRect[i].right + ((mResetRect[i].right - mOldRect[i].right) * elapsed) / duration;

                    // Skip children of 0 size.
                    if (height == 0 || width == 0) {
                        continue;
                    }
                    if (mVisibleViews.contains(child)) {
                        child.setVisibility(VISIBLE);
                    }

                    int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    child.measure(widthSpec, heightSpec);

                    child.layout(cl, ct, cr, cb);
                }
            }
        }
    }

    /**
     * Per-child layout parameters of SplitLayout. A child whose {@code fit_to_parent} flag is set fits to the entire
     * area of SplitLayout ( the parent ).
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        private boolean mFitToParent = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int w, int h, float initWeight) {
            super(w, h, initWeight);
        }

        /**
         * This constructor is called by {@link SplitLayout}'s {@link SplitLayout#generateLayoutParams(AttributeSet)}.
         * 
         * @param context Please specify getContext().
         * @param attrs The attributes of the child; the value of fit_to_parent will be populated.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // When the attribute is absent, the default is false.
            mFitToParent = attrs.getAttributeBooleanValue(null, "fit_to_parent", false);
        }

        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }

        public LayoutParams(MarginLayoutParams params) {
            super(params);
        }

        /**
         * Set the flag to make the child fit in the parent.
         * 
         * @param isFit true to extend the view to the parent. if not, turn off.
         */
        public void setFitToParent(boolean isFit) {
            mFitToParent = isFit;
        }

        /**
         * Get the current state of the child view. If {@code true}, the view is extending to the parent view window.
         * 
         * @return is fit or not
         */
        public boolean isFitToParent() {
            return mFitToParent;
        }
    }
}
