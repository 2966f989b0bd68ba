/*
 * Test helpers that walk the fragment tree and the view tree the way a viewer sees them, where
 * only added fragments and only visible views count. Fragment lookups descend through child
 * fragment managers. View lookups descend through ViewGroups in child order, and the id and text
 * lookups are built on that same visible-view walk.
 */
package com.prinorix.social;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/** Looks up the screens (fragments) and views the app shows, as a viewer finds them on the TV. */
final class Screens {

    private Screens() {
    }

    /** The last added fragment of the given type, searched through every fragment manager of the activity. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // The walk is depth-first with a parent before its children, so the result is the last
        // match in that order and may be a nested child fragment.
        List<T> found = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), type, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static <T extends Fragment> void collect(FragmentManager manager, Class<T> type, List<T> found) {
        for (Fragment fragment : manager.getFragments()) {
            // A fragment that is not added is neither returned nor searched into, so its child
            // fragments are skipped as well.
            if (type.isInstance(fragment) && fragment.isAdded()) {
                found.add(type.cast(fragment));
            }
            if (fragment.isAdded()) {
                collect(fragment.getChildFragmentManager(), type, found);
            }
        }
    }

    /** The shown views of a type under a root, in layout order. */
    static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
        // Visibility is checked view by view, so a visible child under an INVISIBLE or GONE group
        // is never reached. A null view simply ends that branch.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }

    /** The first shown view with the id under a root. */
    static View view(View root, int id) {
        // The walk visits a parent before its children, so a parent with the id wins over a child
        // with the same id. Hidden views never match, and the method then returns null.
        for (View v : views(root, View.class)) {
            if (v.getId() == id) {
                return v;
            }
        }
        return null;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Buttons and edit fields extend TextView, so their labels count too. Blank texts are
        // dropped and the others are trimmed, so "  Mika  " becomes "Mika".
        for (android.widget.TextView t : views(root, android.widget.TextView.class)) {
            if (t.getText() != null && t.getText().toString().trim().length() > 0) {
                out.add(t.getText().toString().trim());
            }
        }
        return out;
    }
}
