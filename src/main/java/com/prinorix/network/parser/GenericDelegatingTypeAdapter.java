/*
 * Pass-through adapter that forwards every read and write to a fixed delegate. Returning it from
 * the factory makes Gson use the delegate directly for the listed classes instead of the
 * type-dispatching adapter.
 */
package com.prinorix.network.parser;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class GenericDelegatingTypeAdapter<T> extends TypeAdapter<T> {

    private final TypeAdapter<T> delegateAdapter;

    GenericDelegatingTypeAdapter(TypeAdapter<T> delegate) {
        delegateAdapter = delegate;
    }

    @Override
    public void write(JsonWriter writer, T value) throws IOException {
        delegateAdapter.write(writer, value);
    }

    @Override
    public T read(JsonReader reader) throws IOException {
        return delegateAdapter.read(reader);
    }
}
