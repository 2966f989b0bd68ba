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
     * Flags are tracked per listener, so each row whose predicate matches consumes its own flag.
     */
    private final AtomicBoolean recentsRefreshRequired = new AtomicBoolean();
    private final AtomicBoolean favoritesRefreshRequired = new AtomicBoolean();
    private final AtomicBoolean playlistsRefreshRequired = new AtomicBoolean();

    /**
     * Like the other flags, a full refresh is tracked per listener, so each row consumes it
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
        // or non-matching row leaves it set.
        return this.row
                .map(predicate)
                .orElse(false)
            && flag.getAndSet(false);
    }

    private boolean favoritesNeedRefreshing()
    {
        return this.checkAndResetFlag(favoritesRefreshRequired, Row::containsFavorites);
    }

    private boolean recentsNeedRefreshing()
    {
        return this.checkAndResetFlag(recentsRefreshRequired, Row::containsRecents);
    }

    private boolean playlistsRequireRefreshing()
    {
        return this.checkAndResetFlag(playlistsRefreshRequired, Row::containsPlaylists);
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
            recentsRefreshRequired.set(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesUpdated(FavoritesUpdatedEvent event)
    {
        if(this.paused)
            favoritesRefreshRequired.set(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistUpdated(PlaylistUpdatedEvent event)
    {
        // Playlist updates count only when the event says the UI needs a refresh.
        if(this.paused && event.uiRefreshRequired())
            playlistsRefreshRequired.set(true);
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
