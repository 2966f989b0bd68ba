/*
 * Gson factory that sends every CODESObject subtype to CodesObjectTypeAdapter. A fixed set of
 * classes is the exception: they get a wrapper around Gson's next adapter, so they are read
 * directly without dispatching on type. The Gson from the latest create call is stored so that
 * delegates can be fetched later.
 */
package com.prinorix.network.parser;

import com.prinorix.entity.Book;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Game;
import com.prinorix.entity.Video;
import com.prinorix.entity.message.Message;
import com.prinorix.entity.social.CODESCategory;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class CodesObjectTypeAdapterFactory implements TypeAdapterFactory {

    private static final Set<Class<?>> DELEGATING_ADAPTER_CLASSES = new HashSet<>();

    static {
        DELEGATING_ADAPTER_CLASSES.addAll(Arrays.asList(Video.class, Book.class, Game.class, CODESCategory.class, Message.class));
    }

    private Gson gson;

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Overwritten on each call, and getDelegateAdapter uses whichever instance was stored
        // last.
        this.gson = gson;
        if (DELEGATING_ADAPTER_CLASSES.contains(type.getRawType())) {
            return new GenericDelegatingTypeAdapter<>(getDelegateAdapter(type));
        }
        if (CODESObject.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new CodesObjectTypeAdapter(this);
        }
        return null;
    }

    <T> TypeAdapter<T> getDelegateAdapter(TypeToken<T> type) {
        return gson.getDelegateAdapter(this, type);
    }
}
