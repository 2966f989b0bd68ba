/*
 * Parsing, copying and appending all go through put, which passes each element through wrap, so
 * every org.json object or array at any depth is rebuilt as a helper type. Checked org.json errors
 * from get, getString and parse come out as the unchecked helper JSONException. The helper
 * JSONObject shares the static parse and wrap.
 */
package com.prinorix.helpers.json;

import java.util.Collection;
import java.util.Map;

/**
 * The platform {@link org.json.JSONArray} with unchecked errors. Nested objects and arrays, parsed
 * or put, are always of the helper types.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    /**
     * Accepts only an array at the top level. Text such as "{}" or "5" parses, but is rejected
     * here.
     */
    public JSONArray(String source) {
        super();
        final Object value = parse(source);
        if (!(value instanceof org.json.JSONArray)) {
            throw new JSONException("not a JSON array: " + source);
        }
        copy((org.json.JSONArray) value);
    }

    public JSONArray(Collection<?> collection) {
        super();
        for (Object element : collection) {
            put(element);
        }
    }

    JSONArray(org.json.JSONArray source) {
        super();
        copy(source);
    }

    /**
     * Copies one element at a time through put, so nested values are converted. Entries that hold
     * JSON null stay as JSONObject.NULL, so the length is kept.
     */
    private void copy(org.json.JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            put(source.opt(i));
        }
    }

    @Override
    public Object get(int index) {
        try {
            return super.get(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String getString(int index) {
        try {
            return super.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Goes through the overridden get, so a bad index throws the helper exception. A platform
     * JSONObject can never be found here, because put converts every one.
     */
    @Override
    public JSONObject getJSONObject(int index) {
        final Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("value at " + index + " is not a JSON object");
    }

    /**
     * A collection is appended as a {@link JSONArray} and a map as a {@link JSONObject}.
     */
    @Override
    public JSONArray put(Object value) {
        // Wrapping before storing is what lets getJSONObject rely on helper types, even for a map
        // that was passed in.
        super.put(wrap(value));
        return this;
    }

    /**
     * Parses any JSON text with the platform tokenizer.
     */
    static Object parse(String source) {
        if (source == null) {
            throw new JSONException("null JSON text");
        }
        try {
            return new org.json.JSONTokener(source).nextValue();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Turns platform objects and arrays, collections and maps into the helper types; other values
     * are kept as they are.
     */
    static Object wrap(Object value) {
        // Checked before the platform types, which the helpers extend; in the other order, every
        // helper value would be copied again. Helper instances are stored as they are, not copied.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        return value;
    }
}
