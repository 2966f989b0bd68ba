/*
 * Keeps favorites, recently watched items and playlists in ObjectStorage, each as a separate list
 * type. Favorite ids are also mirrored in an in-memory set, so isFavorite never touches storage.
 * The first favorites or playlists load goes to the network, and a readable response replaces the
 * stored list and sets a loaded flag. Later loads are served from storage until
 * cleanupLocalContent clears the flags. Favorite changes are also sent to the API client, and
 * favorite and recents changes post EventBus events.
 */
package com.prinorix.storage;

import static com.prinorix.storage.PersistentList.FAVORITES;
import static com.prinorix.storage.PersistentList.PLAYLISTS;
import static com.prinorix.storage.PersistentList.RECENTS;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.entity.Video;
import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.RecentsUpdatedEvent;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.exception.DataRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Serves locally stored content, such as favorites, recently watched and playlists.
 */

public final class LocalContentManagerImpl implements LocalContentManager {

    /**
     * Holds favorite primary ids and is filled only by addFavorite and a successful
     * onFavoritesLoaded. It is emptied by clearFavorites, and each successful favorites response
     * rebuilds it.
     */
    private final Set<String> favoriteIds = new HashSet<>();
    /**
     * Stays false until a network response has been stored. While false, loadFavorites goes to the
     * network; cleanupLocalContent sets it back to false.
     */
    private boolean favoritesLoaded;
    private boolean playlistsLoaded;
    private final ObjectStorage objectStorage;

    public LocalContentManagerImpl(ObjectStorage objectStorage) {
        this.objectStorage = objectStorage;
    }

    @Override
    public void addFavorite(CODESContentObject content) {
        // The duplicate check uses only the in-memory set, so adding an item again does nothing:
        // no write, no API call and no event.
        if (!favoriteIds.contains(content.getPrimaryId())) {
            favoriteIds.add(content.getPrimaryId());
            // Rows are keyed by primary id rather than getId, matching the ids deleteFavorite and
            // isFavorite receive.
            objectStorage.addToList(FAVORITES, content, content.getPrimaryId());
            Timber.d("added favorite: %s", content.getPrimaryId());
            // Local state is already updated before this call, and the empty callback means the
            // API result does not change it.
            App.graph().apiClient().addContentToFavorites(content.getPrimaryId(), message -> {});
            EventBus.getDefault().post(new FavoritesUpdatedEvent(content.getPrimaryId()));
        } else {
            Timber.d("content %1$s is already in favorites", content.getPrimaryId());
        }
    }

    @Override
    public void deleteFavorite(String contentId) {
        // The stored row is deleted even when the set lacks the id. The API call and event happen
        // only when the set actually held it.
        objectStorage.deleteObject(FAVORITES, contentId);

        if (favoriteIds.remove(contentId)) {
            Timber.d("removed favorite: %s", contentId);
            App.graph().apiClient().removeContentFromFavorites(contentId, message -> {});
            EventBus.getDefault().post(new FavoritesUpdatedEvent(contentId));
        } else {
            Timber.d("episode %1$s is not in favorites", contentId);
        }
    }

    @Override
    public boolean isFavorite(String episodeGUID) {
        return favoriteIds.contains(episodeGUID);
    }

    @Override
    public void addToRecentlyWatched(RecentlyViewedItem recentlyViewedItem) {

        // do not store watched linear video schedules when single channel feature is enabled
        if (ObjectType.VIDEO.isTypeFor(recentlyViewedItem)) {
            Video video = (Video) recentlyViewedItem;
            // A linear video is skipped only when the single-channel flag is on, and then no event
            // is posted. Every other item falls through and is stored.
            if (video.checkVideoType("linear")) {
                if (VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled()) {
                    return;
                }
            }
        }

        // addToList first deletes any RECENTS row with the same id, so replaying an item moves it
        // to the newest position instead of duplicating it.
        objectStorage.addToList(RECENTS, recentlyViewedItem);
        EventBus.getDefault().post(new RecentsUpdatedEvent());
    }

    @Override
    public void addShowToRecentlyWatched(String showId) {
        // The lookup is asynchronous, so the show is stored later in onShowFound, if at all.
        App.graph().apiClient().findObjectById(showId, this::onShowFound);
    }

    private void onShowFound(ContentResponseContainer<CODESContentObject> response) {
        try {
            // An empty response adds nothing. A read failure, or a first item that is not a
            // RecentlyViewedItem, is only logged.
            response.getData().getFirstItem().ifPresent(object -> addToRecentlyWatched((RecentlyViewedItem) object));
        } catch (DataRequestException | ClassCastException e) {
            Timber.e(e);
        }
    }

    @Override
    public List<CODESObject> getLocalRecentlyWatched() {
        // Items come back newest first, because loadStoredList sorts by descending createdAt.
        return loadStoredList(RECENTS);
    }

    @Override
    public void clearLocalRecentlyWatched() {
        // Only storage is cleared here; no RecentsUpdatedEvent is posted.
        objectStorage.clearList(RECENTS);
    }

    @Override
    public void clearFavorites() {
        favoriteIds.clear();
        objectStorage.clearList(FAVORITES);
    }

    @Override
    public List<CODESObject> mergeWithLocalRecents(List<CODESObject> remotePortion) {
        // Starts from local recents, newest first, then appends remote items whose id is not
        // already local, in their given order. For example, local [B, A] with remote [C, A, D]
        // gives [B, A, C, D].
        List<CODESObject> result = getLocalRecentlyWatched();
        // The set is built from result, so it holds the ids of the local items only.
        Set<String> idsReturnedByServer = new HashSet<>(StreamSupport.stream(result)
                .map(CODESObject::getId)
                .collect(Collectors.toList()));
        StreamSupport.stream(remotePortion)
                .filter(it -> !idsReturnedByServer.contains(it.getId()))
                .forEach(result::add);
        return result;
    }

    @Override
    public void addPlaylist(CODESPlaylist playlist) {
        Timber.i("adding playlist %s", playlist.getId());
        // An existing playlist with the same id is replaced, and the new row gets a fresh
        // timestamp.
        objectStorage.addToList(PLAYLISTS, playlist);
    }

    @Override
    public void deletePlaylist(String id) {
        Timber.i("deleting playlist %s", id);
        objectStorage.deleteObject(PLAYLISTS, id);
        // A recents row with the playlist's id is removed too, which is why the recents event
        // follows.
        objectStorage.deleteObject(RECENTS, id);
        EventBus.getDefault().post(new RecentsUpdatedEvent());
    }

    @Override
    public void loadPlaylists(NetworkRequest request, RequestExecutor.DataRequestParameters parameters, ContentReceiver<CODESObject> responseReceiver) {
        // Once loaded, playlists come from storage, so local add, update and delete calls show up
        // without refetching.
        if (playlistsLoaded) {
            loadLocalContent(PLAYLISTS, responseReceiver);
        } else {
            try {
                App.graph().requestExecutor().loadDataAsync(request, parameters, (ContentResponseContainer<CODESObject> response) -> onPlaylistsLoaded(response, responseReceiver));
            } catch (NullPointerException npe) {
            }
        }
    }

    private void loadLocalContent(final PersistentList listType, ContentReceiver<CODESObject> responseReceiver) {
        // Local content is delivered synchronously on the caller's thread, newest first.
        List<CODESObject> elements = loadStoredList(listType);
        DataContent<CODESObject> content = new DataContent<>(elements);
        Timber.i("serving %1$s from local content", listType);
        responseReceiver.onResponseReceived(ContentResponseContainer.forData(content));
    }

    @Override
    public void loadFavorites(NetworkRequest request, RequestExecutor.DataRequestParameters parameters, ContentReceiver<CODESObject> receiver) {
        if (favoritesLoaded) {
            loadLocalContent(FAVORITES, receiver);
        } else if (request != null && parameters != null && receiver != null && App.graph() != null && App.graph().requestExecutor() != null) {
            App.graph().requestExecutor().loadDataAsync(request, parameters,
                    (ContentResponseContainer<CODESObject> response) -> onFavoritesLoaded(response, receiver));
        }
    }

    private void onPlaylistsLoaded(ContentResponseContainer<CODESObject> response, ContentReceiver<CODESObject> responseReceiver) {
        // The flag is set only if the response data could be read. The receiver gets the original
        // response either way, and a failed store means the next call hits the network again.
        playlistsLoaded = storeContent(PLAYLISTS, response);
        responseReceiver.onResponseReceived(response);
    }

    private void onFavoritesLoaded(ContentResponseContainer<CODESObject> response, ContentReceiver<CODESObject> responseReceiver) {
        // On success the id set is replaced from the response, casting each object to
        // CODESContentObject to get its primary id.
        favoritesLoaded = storeContent(FAVORITES, response);

        if (favoritesLoaded) {
            try {
                favoriteIds.clear();
                StreamSupport.stream(response.getData().getObjects())
                        .map(object -> (CODESContentObject) object)
                        .map(CODESContentObject::getPrimaryId)
                        .forEach(favoriteIds::add);

            } catch (DataRequestException e) {
                Timber.e(e);
            }
        }

        responseReceiver.onResponseReceived(response);
    }

    @Override
    public void updatePlaylist(CODESPlaylist playlist) {
        // Only the stored JSON is rewritten, so the playlist keeps its position in the list.
        objectStorage.updatePlayList(playlist);
    }

    private boolean storeContent(PersistentList listType, ContentResponseContainer<CODESObject> response) {

        boolean loaded = false;

        try {
            List<CODESObject> objects = new ArrayList<>(response.getData().getObjects());
            // Rows are created in reverse order, so the first response item gets the latest or an
            // equal createdAt. Reading newest first then puts it first, unless timestamps tie.
            Collections.reverse(objects);
            objectStorage.replaceList(listType, objects);
            loaded = true;
        } catch (DataRequestException e) {
            Timber.w("couldn't store playlists");
        }

        return loaded;
    }

    @Override
    public void cleanupLocalContent() {
        // just reset "list state"
        this.favoritesLoaded = false;
        // Only the flags are reset. Stored rows and favoriteIds remain until the next network load
        // replaces them.
        this.playlistsLoaded = false;
    }

    private List<CODESObject> loadStoredList(PersistentList listType) {
        // The false argument sorts by descending createdAt, and each row's JSON is parsed back
        // into a new CODESObject.
        return StreamSupport.stream(objectStorage.getStoredListSortedByTimestamp(listType, false))
                .map(StoredCodesObject::getSerializedObject)
                .collect(Collectors.toList());
    }
}
