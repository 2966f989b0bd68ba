/*
 * Serves TV global search suggestions as a read-only content provider. A query on the suggestion
 * URI passes the first selection argument to the API client's global search. It then blocks until
 * the callback completes a future and turns the returned objects into a MatrixCursor, one row per
 * video, laid out in the suggestion columns. Insert, delete and update only log, and report
 * nothing changed.
 */
package com.prinorix.globalsearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prinorix.app.App;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.network.exception.DataRequestException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Content Provider for TV global search
 */
public class GlobalSearchProvider extends ContentProvider {

    /**
     * Column order must match toColumnValues: id, title, description, card image, year, duration
     * in milliseconds, and intent data id.
     */
    public static final String[] COLUMN_NAMES = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
            SearchManager.SUGGEST_COLUMN_DURATION, // runtime in ms
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};


    private static final String AUTHORITY = "com.dmr.asiancrush.tv.global_search";
    private static final int SEARCH_SUGGEST = 1;

    /**
     * Built once when the class loads; the path with and the path without a trailing slash both
     * map to SEARCH_SUGGEST.
     */
    private static UriMatcher URI_MATCHER = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // to get suggestions...
        matcher.addURI(AUTHORITY, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/", SEARCH_SUGGEST);

        return matcher;
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {

        // Any URI that does not match falls to default and throws.
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                // The search key comes only from selectionArgs[0], and selection is ignored; an
                // empty array throws ArrayIndexOutOfBoundsException.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                try {
                    return search(selectionArgs[0]);
                } catch (final ExecutionException | InterruptedException e){
                    e.printStackTrace();
                }
            default:
                throw new IllegalArgumentException("Unknown uri :" + uri);
        }
    }

    @Override
    public String getType(final Uri uri) {
        // Only the suggestion URI has a type, the suggestion MIME type; any other URI throws.
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Writes are not supported: insert returns null, and delete and update return zero rows.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        Timber.d("'insert' - ignored in GlobalSearchProvider");
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        Timber.d("'delete' - ignored in GlobalSearchProvider");
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        Timber.d("'update' - ignored in GlobalSearchProvider");
        return 0;
    }

    /**
     * Bridges the callback-based API into a blocking call: the callback completes the future in
     * its finally block, and get waits for that value, which may be null.
     */
    private static Cursor search(final String key) throws ExecutionException, InterruptedException {
        Timber.i("Start Search: key %s", key);

        CompletableFuture<Cursor> searchResFut = new CompletableFuture<>();
        if(App.graph().apiClient()!=null) {
            // Whether the callback runs at once or later, the get below blocks until it completes
            // the future.
            App.graph().apiClient().globalTvSearch(key, null, 0, contentResponseContainer -> {
                Cursor res = null;
                try {
                    // A DataRequestException leaves res null, so the future completes with null
                    // and query returns a null cursor; other exceptions still complete it through
                    // finally before leaving the callback.
                    res = toCursor(contentResponseContainer.getData().getObjects());
                } catch (DataRequestException e) {
                    e.printStackTrace();
                } finally {
                    searchResFut.complete(res);
                }
            });
        } else {
            // no client, so nothing will complete the future
            searchResFut.complete(null);
        }
        // get has no timeout, so query waits for as long as the callback takes.
        return searchResFut.get();
    }

    /**
     * Non-video objects are dropped before the cast, so the cast cannot fail, and a result with no
     * videos gives an empty cursor, not null.
     */
    private static Cursor toCursor(final List<CODESObject> content) {
        MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
        StreamSupport.stream(content)
                .filter(ObjectType.VIDEO::isTypeFor)
                .map(Video.class::cast)
                .forEach(video -> cursor.addRow(toColumnValues(video)));

        return cursor;
    }

    /**
     * The video duration is taken as seconds and converted to milliseconds; a duration of 90
     * becomes 90000, while zero or negative stays 0, and any fraction is dropped by the long cast.
     */
    private static Object[] toColumnValues(final Video video) {
        long duration = 0;
        if(video.getDuration()>0){
            duration = (long) TimeUnit.SECONDS.toMillis((long) video.getDuration());
        }
        // The primary id fills both the row id and the intent data id, so a chosen suggestion
        // carries the same id as its row.
        return new Object[]{
                video.getPrimaryId(), // column 0
                video.getName(), // column 1
                video.getBriefOrDescription(), // column 2
                video.getThumbnailUrl(), // column 3
                video.getYear(), // column 4
                duration, // column 5
                video.getPrimaryId()}; // column 6
    }

    /**
     * Nothing is set up here, because the API client is fetched anew on each search, so creation
     * always reports success.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}
