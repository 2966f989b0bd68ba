/*
 * Helpers that let the ad tests read the app's state: the visible fragment of a type on the top
 * screen, the visible views of a type under a view, and the requests a test backend has recorded.
 * The fragment and view searches walk their trees depth first. The request helpers filter the
 * backend's event maps by their "request" key, and watchedAds builds on events.
 */
package com.prinorix.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.prinorix.AppHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

/** What the tests of this area look at while a video and its cues play. */
final class Screens {

    private Screens() {
    }

    /** The fragment of that type that the screen on top shows, or null. */
    static <T> T shown(AppHost host, Class<T> type) {
        // host.current() may be a plain Activity, and only a FragmentActivity has a support
        // fragment manager, so anything else yields null.
        Activity activity = host.current();
        return activity instanceof FragmentActivity ? find(((FragmentActivity) activity).getSupportFragmentManager(), type) : null;
    }

    /**
     * Depth first: a fragment is tested before its children. A hidden match still has its child
     * manager searched, so a visible nested fragment of the same type can be returned.
     */
    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The views of a type under a view, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only each view's own flag is checked, so views inside a hidden group are still
        // collected.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The events of one request the app has sent to the backend, oldest first. */
    static List<Map<String, String>> events(Backend backend, String request) {
        // Keeps the order backend.events() gives, and request.equals tolerates events with no
        // request key.
        return backend.events().stream().filter(e -> request.equals(e.get("request"))).collect(Collectors.toList());
    }

    /** The pingback keys of the ads reported as watched in full, in order. */
    static List<String> watchedAds(Backend backend) {
        // The match is on raw JSON text, so "event":"watched_full" must appear with no spaces. The
        // greedy .* keeps the last pingback_key:
        // {"event":"watched_full","pingback_key":"vast-1-pb"} gives vast-1-pb. A text with no key
        // comes back whole.
        return events(backend, "register_ad_event").stream()
                .map(e -> e.get("event_parameters"))
                .filter(p -> p.contains("\"event\":\"watched_full\""))
                .map(p -> p.replaceAll(".*\"pingback_key\":\"([^\"]*)\".*", "$1"))
                .collect(Collectors.toList());
    }
}
