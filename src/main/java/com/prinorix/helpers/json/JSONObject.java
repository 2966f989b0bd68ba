/*
 * Every value, whether parsed, copied or put, reaches put(String, Object), which wraps it with
 * JSONArray.wrap, so nested maps, collections and platform JSON containers become helper types.
 * The typed put overloads box their value and forward there. Checked errors from get and put come
 * out as the unchecked helper JSONException.
 */
package com.prinorix.helpers.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The platform {@link org.json.JSONObject} with unchecked errors. Nested objects and arrays, parsed
 * or put, are always of the helper types, and puts can be chained.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    /**
     * Reuses the array helper's parser, and accepts only an object at the top level.
     */
    public JSONObject(String source) {
        super();
        final Object value = JSONArray.parse(source);
        if (!(value instanceof org.json.JSONObject)) {
            throw new JSONException("not a JSON object: " + source);
        }
        copy((org.json.JSONObject) value);
    }

    public JSONObject(Map<?, ?> map) {
        super();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    JSONObject(org.json.JSONObject source) {
        super();
        copy(source);
    }

    /**
     * Keys come in the source's iteration order, and each value is wrapped again as it is put.
     */
    private void copy(org.json.JSONObject source) {
        final Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            put(key, source.opt(key));
        }
    }

    @Override
    public Object get(String name) {
        try {
            return super.get(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Boxing and forwarding send primitives through the same wrap and error conversion, and give a
     * return type that can be chained.
     */
    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    /**
     * A collection is stored as a {@link JSONArray} and a map as a {@link JSONObject}; a null
     * value removes the key.
     */
    @Override
    public JSONObject put(String name, Object value) {
        // The platform put throws for a null name or for a NaN or infinite number, and that
        // surfaces here as the helper exception.
        try {
            super.put(name, JSONArray.wrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public JSONObject put(String name, Collection<?> value) {
        return put(name, (Object) value);
    }

    public JSONObject put(String name, Map<?, ?> value) {
        return put(name, (Object) value);
    }

    /**
     * Puts only when both the name and the value are non-null.
     */
    @Override
    public JSONObject putOpt(String name, Object value) {
        if (name != null && value != null) {
            put(name, value);
        }
        return this;
    }
}
