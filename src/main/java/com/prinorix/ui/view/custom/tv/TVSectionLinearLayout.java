/*
 * Keeps the index of the selected child and drives focus and vertical scroll from it: key handling
 * and setSelectedItem move the index, focusSelected gives that child the focus, and
 * scrollToSelected scrolls so its top sits at headerItemHeight. Focus that arrives from outside is
 * fed back into the index by requestChildFocus. Layout passes and added children can move rows or
 * drop the focus, so onLayout and onViewAdded repeat the scroll and focus steps, and posted calls
 * wait until row tops are final. Moves are instant until startAnimations is called.
 */
package com.prinorix.ui.view.custom.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import timber.log.Timber;

/**
 * Vertical stack of rows moved with the remote's up and down keys. The selected row is scrolled to
 * just below the header area and gets the focus; going up past the first item hands over to the
 * navigation listener. Children are measured at their full height, so rows below the screen keep
 * their size.
 */
public class TVSectionLinearLayout extends LinearLayout {

    private static final long SCROLL_DURATION_MS = 250;

    public interface NavigationListener {
        /**
         * Called when up is pressed on the first item, to move the focus into the header.
         */
        void openHeaderChild();
    }

    @Nullable
    private NavigationListener navigationListener;

    /**
     * Child index, counting the header view when there is one.
     */
    private int selectedItem = 0;
    private int firstItem = 0;
    private int headerItemHeight = 0;
    @Nullable
    private View headerView;
    private boolean animationsEnabled = false;
    @Nullable
    private ValueAnimator scrollAnimator;
    /**
     * Set when a layout pass loses the focus, and kept across passes until the selected row has a
     * height and can take the focus back.
     */
    private boolean focusDropped = false;

    public TVSectionLinearLayout(Context context) {
        super(context);
        init();
    }

    public TVSectionLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVSectionLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // The layout itself never takes focus; requests go to the selected row.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setNavigationListener(@Nullable NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Height of the area kept free at the top: the selected row is scrolled to start there.
     */
    public void setHeaderItemHeight(int headerItemHeight) {
        this.headerItemHeight = headerItemHeight;
        if (headerView != null) {
            headerView.getLayoutParams().height = headerItemHeight;
            headerView.requestLayout();
        }
    }

    /**
     * Puts an empty header item of the header height at index 0, above the rows added later. The
     * first row then has index 1 and going up from it opens the header.
     */
    public void setHeaderEnabled() {
        if (headerView == null) {
            headerView = new View(getContext());
            headerView.setFocusable(false);
            addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, headerItemHeight));
        }
        // Raises firstItem to 1 but keeps a higher value set earlier.
        firstItem = Math.max(firstItem, 1);
    }

    /**
     * Index of the lowest item that up navigation can reach.
     */
    public void setFirstItem(int firstItem) {
        this.firstItem = firstItem;
    }

    public boolean isFirstItemSelected() {
        // With the header at 0 and firstItem 1, selecting index 1 counts as first.
        return selectedItem <= firstItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        View child = getChildAt(selectedItem);
        // Before attach, or before the row exists, only the index is stored; onViewAdded and
        // onLayout apply it later.
        if (child != null && isAttachedToWindow()) {
            focusSelected();
            scrollToSelected(animationsEnabled);
        }
    }

    /**
     * Called once the layout has been drawn: from now on moves are animated, and the selected row
     * is brought into place.
     */
    public void startAnimations() {
        animationsEnabled = true;
        if (canTakeFocus()) {
            focusSelected();
        }
        // Scrolls with animation even when the focus stays elsewhere.
        scrollToSelected(true);
    }

    /**
     * Rows changed, for example after data arrived or a screen above was closed. The selection
     * moves off rows that are gone, and the selected row is scrolled into place again; it takes the
     * focus when the focus is here or nowhere.
     */
    public void updateSelectedItemPosition() {
        View selected = getChildAt(selectedItem);
        if (!isSelectable(selected)) {
            int next = findSelectable(selectedItem, 1);
            // Looks below first, then above; if no row is selectable the index stays as it was.
            if (next < 0) next = findSelectable(selectedItem, -1);
            if (next >= 0) selectedItem = next;
        }
        if (canTakeFocus()) {
            focusSelected();
        }
        // Posted so the scroll uses the row positions from the layout that the change triggers.
        post(() -> scrollToSelected(animationsEnabled));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A row added at the selected index, e.g. the first row of a section, takes the focus if
        // nothing else has it.
        if (indexOfChild(child) == selectedItem && isAttachedToWindow()) {
            // Posted because the new child has no position yet; the scroll is instant so the first
            // row doesn't animate in.
            post(() -> {
                if (canTakeFocus()) focusSelected();
                scrollToSelected(false);
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The rows consume left, right and center; up and down are left for this layout.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        // Only key-down moves the selection; key-up and all other keys are passed on as unhandled.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveSelection(1);
            case KeyEvent.KEYCODE_DPAD_UP:
                // Example: with the header at 0, firstItem 1 and row 2 hidden, selected 3 finds
                // row 1 and moves there. When nothing selectable lies above, the search gives -1,
                // which is below firstItem, so the header opens.
                if (isFirstItemSelected() || findSelectable(selectedItem, -1) < firstItem) {
                    if (navigationListener != null) {
                        navigationListener.openHeaderChild();
                    }
                    // The key is consumed even with no listener, so the focus doesn't leave the
                    // rows upward.
                    return true;
                }
                return moveSelection(-1);
        }
        return false;
    }

    /**
     * Keeps the selection in step when the focus reaches a row some other way, e.g. from the
     * search field above.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int index = indexOfChild(child);
        if (index >= 0 && index != selectedItem) {
            selectedItem = index;
            // Scrolls as well, so a row focused from outside is brought to the header line like
            // one chosen with the keys.
            scrollToSelected(animationsEnabled);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View selected = getChildAt(selectedItem);
        // Falls back to the normal search when the selected row is unusable or refuses focus.
        if (isSelectable(selected) && selected.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * Children are measured without a height limit, the way a scroll view does, while the layout
     * keeps the size its parent gives it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // LinearLayout then sums the children's full heights, e.g. rows of 3000px in total under a
        // parent of 1080px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // resolveSize limits that sum to the parent's limit, so the example measures 1080px and
        // the rest is reached by scrolling.
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean hadFocus = hasFocus();
        super.onLayout(changed, l, t, r, b);
        // Row tops may have moved, so the scroll is applied again, but not while an animation is
        // running, which would make it jump.
        if (scrollAnimator == null || !scrollAnimator.isRunning()) {
            scrollTo(0, getTargetScroll());
        }
        // Android drops the focus of a row laid out with no size, e.g. a row whose items have not
        // arrived yet; the selected row takes it back once it is laid out with a size.
        focusDropped |= hadFocus && !hasFocus() && getRootView().findFocus() == null;
        View selected = getChildAt(selectedItem);
        if (focusDropped && selected != null && selected.getHeight() > 0) {
            focusDropped = false;
            post(() -> {
                if (canTakeFocus()) focusSelected();
            });
        }
    }

    private boolean moveSelection(int step) {
        int next = findSelectable(selectedItem, step);
        if (next < 0 || next < firstItem) {
            // Nothing further in this direction; the key is kept so focus stays in the rows.
            return true;
        }
        selectedItem = next;
        Timber.d("selected row %d", selectedItem);
        focusSelected();
        scrollToSelected(animationsEnabled);
        return true;
    }

    private int findSelectable(int from, int step) {
        for (int i = from + step; i >= 0 && i < getChildCount(); i += step) {
            // indexOfChild gives -1 when there is no header view, so no index is skipped then.
            if (i != indexOfChild(headerView) && isSelectable(getChildAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hidden or empty rows, and rows with nothing focusable, are skipped.
     */
    private static boolean isSelectable(@Nullable View view) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.isFocusable()) {
            return true;
        }
        // A container counts when at least one descendant can take focus.
        return view instanceof ViewGroup && !view.getFocusables(FOCUS_DOWN).isEmpty();
    }

    private void focusSelected() {
        View selected = getChildAt(selectedItem);
        // Skipped when the row already holds focus, so the focused item inside it is left where it
        // is.
        if (isSelectable(selected) && !selected.hasFocus()) {
            selected.requestFocus();
        }
    }

    /**
     * True when the focus is inside this layout, nowhere in the window, or on a container that
     * holds this layout, such as the screen's root view.
     */
    private boolean canTakeFocus() {
        if (hasFocus()) {
            return true;
        }
        View focused = getRootView().findFocus();
        if (focused == null) {
            return true;
        }
        // Compares each ancestor, up to the view root, with the focused view.
        for (Object parent = getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == focused) {
                return true;
            }
        }
        return false;
    }

    /**
     * E.g. a row at top 600 with a 200px header gives 400, and a row at top 100 gives 0.
     */
    private int getTargetScroll() {
        View selected = getChildAt(selectedItem);
        if (selected == null) {
            return 0;
        }
        // The selected row starts right below the header area; the top never scrolls below 0.
        return Math.max(0, selected.getTop() - headerItemHeight);
    }

    private void scrollToSelected(boolean animate) {
        int target = getTargetScroll();
        if (scrollAnimator != null) {
            // A running animation is cancelled first so two animators never drive the scroll at
            // once.
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        if (!animate || target == getScrollY()) {
            scrollTo(0, target);
            return;
        }
        // Starts from the current position, so an interrupted move continues from where it
        // stopped.
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), target);
        scrollAnimator.setDuration(SCROLL_DURATION_MS);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(animation -> scrollTo(0, (int) animation.getAnimatedValue()));
        scrollAnimator.start();
    }
}
