package com.prinorix.ui.base.rows;

import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.event.RecentsUpdatedEvent;
import com.prinorix.event.RowsUpdatedEvent;
import com.prinorix.manager.configuration.Row;

import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.Optional;
import java8.util.function.Function;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateEventListener
{
    /**
     * Static flags are shared by all listeners, so the first row whose predicate matches consumes
     * the flag for every other row.
     */
    private static final AtomicBoolean RECENTS_REQUIRE_REFRESH = new AtomicBoolean();
    private static final AtomicBoolean FAVORITES_REQUIRE_REFRESH = new AtomicBoolean();
    private static final AtomicBoolean PLAYLISTS_REQUIRE_REFRESH = new AtomicBoolean();

    /**
     * Unlike the static flags, a full refresh is tracked per listener, so each row consumes it
     * independently.
     */
    private final AtomicBoolean fullRefreshRequired = new AtomicBoolean();

    private final Optional<Row> row;

    private boolean paused = false;

    UpdateEventListener(Row row)
    {
        this.row = Optional.ofNullable(row);
    }

    private boolean checkAndResetFlag(AtomicBoolean flag, Function<Row, Boolean> predicate)
    {
        // The flag is only read and cleared when the row has the matching content; a missing row
        // or non-matching row leaves it set for others.
        return this.row
                .map(predicate)
                .orElse(false)
            && flag.getAndSet(false);
    }

    private boolean favoritesNeedRefreshing()
    {
        return this.checkAndResetFlag(FAVORITES_REQUIRE_REFRESH, Row::containsFavorites);
    }

    private boolean recentsNeedRefreshing()
    {
        return this.checkAndResetFlag(RECENTS_REQUIRE_REFRESH, Row::containsRecents);
    }

    private boolean playlistsRequireRefreshing()
    {
        return this.checkAndResetFlag(PLAYLISTS_REQUIRE_REFRESH, Row::containsPlaylists);
    }

    private boolean allRowsRequireRefreshing()
    {
        return this.fullRefreshRequired.getAndSet(false);
    }

    /**
     * @return true if any update events have been thrown while paused, and unsets all update flags
     */
    public boolean refreshRequired()
    {
        // Short-circuits, so once one check is true the later flags are not cleared on this call.
        return this.favoritesNeedRefreshing()
            || this.recentsNeedRefreshing()
            || this.playlistsRequireRefreshing()
            || this.allRowsRequireRefreshing();
    }

    public void start()
    {
        // Must be paired with stop(); registering twice without unregistering makes EventBus
        // throw.
        EventBus.getDefault().register(this);
    }

    public void onPause()
    {
        this.paused = true;
    }

    public void onResume()
    {
        this.paused = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecentsUpdated(RecentsUpdatedEvent event)
    {
        // Events arriving while resumed set nothing; they are assumed handled live by the visible
        // row.
        if(this.paused)
            RECENTS_REQUIRE_REFRESH.set(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesUpdated(FavoritesUpdatedEvent event)
    {
        if(this.paused)
            FAVORITES_REQUIRE_REFRESH.set(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistUpdated(PlaylistUpdatedEvent event)
    {
        // Playlist updates count only when the event says the UI needs a refresh.
        if(this.paused && event.uiRefreshRequired())
            PLAYLISTS_REQUIRE_REFRESH.set(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFullRefreshRequired(RowsUpdatedEvent event)
    {
        if(this.paused)
            this.fullRefreshRequired.set(true);
    }

    public void stop()
    {
        EventBus.getDefault().unregister(this);
    }
}
