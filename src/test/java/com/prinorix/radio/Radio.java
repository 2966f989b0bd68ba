/*
 * Helpers the radio tests share: a recorder of the MediaPlayers the app creates, a check that one
 * track's player is in a given state, a filter over the backend's logged requests, key presses and
 * closing an alert. players() must run before the app starts a station, because only players
 * created after the call are recorded. playing() then searches that list.
 */
package com.prinorix.radio;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.prinorix.AppHost;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.Backend;

/** What the radio tests share: the players made, the requests sent. */
final class Radio {

    private Radio() {
    }

    /** Collects every MediaPlayer the app makes from now on. */
    static List<ShadowMediaPlayer> players() {
        // Filled by the create listener as the app builds players, so callers hold a list that
        // grows while the test idles.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The player of the stand-in's track, once it plays in the given state. */
    static boolean playing(List<ShadowMediaPlayer> players, Backend backend, String trackId, ShadowMediaPlayer.State state) {
        // Builds the data source from the backend's port and the track id, the same way the
        // backend serves it, so equality with a player's source picks out that track.
        DataSource track = DataSource.toDataSource("http://localhost:" + backend.port() + "/media/radio/" + trackId + ".wav");
        return players.stream().anyMatch(p -> track.equals(p.getDataSource()) && p.getState() == state);
    }

    static List<Map<String, String>> requests(Backend backend, String request) {
        // Keeps the events whose request field equals the given name, in the backend's order, so
        // get(0) is the first such request.
        return backend.events().stream().filter(e -> request.equals(e.get("request"))).collect(Collectors.toList());
    }

    static void keys(AppHost host, int... keyCodes) {
        for (int keyCode : keyCodes) {
            host.key(keyCode);
        }
    }

    /** Presses OK on the alert on top until it closes. */
    static void closeAlert(AppHost host) {
        // Presses OK at most three times, stopping as soon as no dialog is on top or the top one
        // has closed; the assertion then fails the test if one still shows.
        for (int i = 0; i < 3 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            host.key(OK);
        }
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int BACK = KeyEvent.KEYCODE_BACK;
}
