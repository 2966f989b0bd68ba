/*
 * Result type of removeContentFromPlaylist, carrying a playlist and the server's message.
 */
package com.prinorix.network;

import com.prinorix.entity.CODESPlaylist;
import com.prinorix.network.content.DataContent;

public class PlaylistOperationResponse extends DataContent<CODESPlaylist> {

    private static final String LAST_ITEM_MARKER = "last item";

    private CODESPlaylist playlist;

    /**
     * True only when the message contains "last item" in any letter case; a null message gives
     * false.
     */
    public boolean shouldDeletePlaylist() {
        String message = getMessage();
        return (message != null) && message.toLowerCase().contains(LAST_ITEM_MARKER);
    }

    public CODESPlaylist getPlaylist() {
        return playlist;
    }

}
