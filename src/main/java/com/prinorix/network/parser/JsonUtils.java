/*
 * Parses a Video either from a bare video object or from a wrapper whose "objects" array holds it
 * first.
 */
package com.prinorix.network.parser;

import com.prinorix.entity.Video;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class JsonUtils {

    private static final String OBJECTS = "objects";

    /**
     * Returns null for null input or an empty objects array, reads only the first array element,
     * and builds a new configured Gson on each call.
     */
    public static Video extractVideo(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Video video = null;
        if (jsonObject.has(OBJECTS)) {
            JsonArray array = jsonObject.getAsJsonArray(OBJECTS);
            if (array.size() > 0) {
                JsonObject object = array.get(0).getAsJsonObject();
                video = GsonFactory.createGson().fromJson(object, Video.class);
            }
        } else {
            video = GsonFactory.createGson().fromJson(jsonObject, Video.class);
        }

        return video;
    }
}
