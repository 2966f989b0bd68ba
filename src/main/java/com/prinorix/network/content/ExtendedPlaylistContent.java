/*
 * Parsed playlist response with one page of videos, the playlist itself, paging values and the
 * user's permission string; getObjects returns an empty list rather than null.
 */
package com.prinorix.network.content;

import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Video;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public class ExtendedPlaylistContent extends BaseContent {

    private List<Video> objects;

    private CODESPlaylist playlist;

    private int startIndex;

    /**
     * Comes from the num_results key, the same key that DataContent maps to objectCount, while
     * totalResults and startIndex use their own names.
     */
    @SerializedName("num_results")
    private int resultsNumber;

    private int totalResults;

    private String userPermission;

    public List<Video> getObjects() {
        return Optional.ofNullable(objects).orElse(Collections.emptyList());
    }

    public CODESPlaylist getPlaylist() {
        return playlist;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getResultsNumber() {
        return resultsNumber;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getUserPermission() {
        return userPermission;
    }
}
