/*
 * Lets a plist model look up its own annotated field values by key, as snapshotted from
 * PListLoader when initReferenceMap runs.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListLoader;
import com.prinorix.manager.configuration.plist.PListObjectModel;

import java.util.HashMap;
import java.util.Map;

public abstract class FieldReferenceSource implements PListObjectModel
{
    private final Map<String, Object> fieldReferenceMap = new HashMap<>();

    public void initReferenceMap () {
        // Clearing first drops keys from an earlier snapshot that the new one no longer contains.
        fieldReferenceMap.clear();
        fieldReferenceMap.putAll(PListLoader.getAnnotatedFieldsMap(this));
    }

    public String resolveReference (String key) {
        // Returns null both for unknown keys and for null values. Before initReferenceMap runs,
        // every lookup returns null.
        final Object value = fieldReferenceMap.get(key);
        return value != null ? value.toString() : null;
    }
}
