package com.prinorix.network.parser;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The factory class for creating GSON instances
 */
public final class GsonFactory {

    private GsonFactory() {

    }

    /**
     * Creates a regular Gson instance that should be used to deserialize regular objects received from CODES API.
     * @return A pre-configured Gson instance
     */
    public static Gson createGson() {
        // JSON names in snake_case map to camelCase fields, for example video_id to videoId.
        return new GsonBuilder()
                .registerTypeAdapterFactory(new CodesObjectTypeAdapterFactory())
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    /**
     * Creates a simple {@link Gson} instance without the CODES object type adapters. It will NOT
     * work with regular CODES objects like videos, games etc
     * @return A pre-configured Gson instance
     */
    public static Gson createSimpleGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    /**
     * Same setup as createGson but left open so callers can add more configuration before create.
     */
    public static GsonBuilder getPreconfiguredBuilder() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new CodesObjectTypeAdapterFactory())
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    }
}
