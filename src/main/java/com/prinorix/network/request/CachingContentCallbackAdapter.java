/*
 * Content adapter that stores each successful raw response in the local cache under its URL, then
 * parses it as its parent does.
 */
package com.prinorix.network.request;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.cache.LocalCache;

public class CachingContentCallbackAdapter<T extends CODESObject> extends ContentCallbackAdapter<T> {

    private final LocalCache localCache;

    public CachingContentCallbackAdapter(ContentReceiver<T> contentReceiver, LocalCache localCache) {
        super(contentReceiver);
        this.localCache = localCache;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String response) {
        // Storing comes before parsing, so bodies that later fail to parse are cached too, and
        // replays through onCachedResponse are stored again.
        localCache.store(url, response);
        super.onSuccessfulResponseContentObtained(url, response);
    }
}
