/*
 * onFinishInflate records the children present after inflation; every child added later, and every
 * child of the section_content frame, counts as a screen. topScreen walks the children from the
 * one drawn last to the first to find the visible screen on top. The focus overrides use it to
 * keep focus search and focus requests inside that screen, and onLayout moves the focus into it
 * once it is laid out.
 */
package com.prinorix.ui.view.custom.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.prinorix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame that screens are opened in, over the views it was inflated with (the rows of a section,
 * the sections of the main screen), or in its inflated frame {@code section_content}, which then
 * comes to the front: the screen opened last is on top. It covers everything below it for the
 * remote: the focus moves only inside it, and it takes the focus as soon as it has a view that can
 * take it, its default focus or else its first focusable view.
 */
public class TVScreensLayout extends FrameLayout {

    /**
     * Children from inflation, which never count as screens themselves.
     */
    private final List<View> inflated = new ArrayList<>();
    @Nullable
    private ViewGroup screens;

    public TVScreensLayout(Context context) {
        super(context);
    }

    public TVScreensLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TVScreensLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            inflated.add(getChildAt(i));
        }
        View frame = findViewById(R.id.section_content);
        // The frame is used only when it is a direct child, since topScreen checks only this
        // layout's own children.
        if (frame instanceof ViewGroup && inflated.contains(frame)) {
            screens = (ViewGroup) frame;
            screens.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Moving the frame to the end of the child list puts it above the other
                    // children, so drawing order and the search in topScreen agree.
                    bringChildToFront(parent);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
    }

    /**
     * The last shown screen, or null while no screen is open.
     */
    @Nullable
    private View topScreen() {
        // The last child is drawn on top, so the search runs from the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            if (child == screens) {
                // A frame with no visible screen is passed over, and the search goes on to lower
                // children.
                for (int j = screens.getChildCount() - 1; j >= 0; j--) {
                    if (screens.getChildAt(j).getVisibility() == VISIBLE) {
                        return screens.getChildAt(j);
                    }
                }
            } else if (!inflated.contains(child)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        View top = topScreen();
        if (top != null) {
            // Only the top screen's views are offered to focus search, so D-pad moves can't reach
            // views underneath.
            top.addFocusables(views, direction, focusableMode);
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View top = topScreen();
        if (top != null) {
            return top.requestFocus(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * A screen that has just opened, or whose views have just arrived, takes the focus from the
     * views below it; the focus elsewhere in the window (a screen opened further up) stays.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View screen = topScreen();
        // hasFocus covers focus still on an inflated view below the screen, and a null findFocus
        // covers a window where nothing has focus.
        if (screen != null && !screen.hasFocus() && (hasFocus() || getRootView().findFocus() == null)) {
            screen.restoreDefaultFocus();
        }
    }
}
