package com.prinorix.storage;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.RequestExecutor;

import java.util.List;

/**
 * Favorites, recents and playlists kept on the device, with favorites and playlists also fetched
 * from the API on first load.
 */
public interface LocalContentManager {

    void addFavorite(CODESContentObject content);

    void deleteFavorite(String objectId);

    boolean isFavorite(String objectId);

    /**
     * Adds this content to recently watched (played) list, stores it in local storage
     */
    void addToRecentlyWatched(RecentlyViewedItem recentlyViewedItem);

    /**
     * Adds a show to recently watched (played) list, stores it in local storage.
     * @param showUid - API id of the show
     */
    void addShowToRecentlyWatched(String showUid);

    List<CODESObject> getLocalRecentlyWatched();

    void clearLocalRecentlyWatched();

    void clearFavorites();

    /**
     * Merges remote portion of user's "recently watched" (player) list, returned from the API
     * and stored locally after the user has played them. Locally-stored content is being served
     * in reversed order (more recent ones first).
     *
     * @param remotePortion some portion of recently played content from API (not necessarily a full list)
     */
    List<CODESObject> mergeWithLocalRecents(List<CODESObject> remotePortion);

    void addPlaylist(CODESPlaylist playlist);

    void deletePlaylist(String playlistId);

    /**
     * Serves the stored list once a remote load has succeeded; until then it goes to the network
     * and stores the result.
     */
    void loadPlaylists(NetworkRequest request, RequestExecutor.DataRequestParameters parameters, ContentReceiver<CODESObject> receiver);

    void loadFavorites(NetworkRequest request, RequestExecutor.DataRequestParameters parameters, ContentReceiver<CODESObject> receiver);

    void updatePlaylist(CODESPlaylist playlist);

    /**
     * Only resets the loaded flags so the next load goes to the network again; stored rows are
     * kept.
     */
    void cleanupLocalContent();
}
