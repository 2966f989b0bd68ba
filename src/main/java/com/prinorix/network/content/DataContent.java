/*
 * Generic parsed API response holding a list of objects plus paging counts, error details, a
 * message, empty-state texts and the neighbouring videos as raw JSON. Instances built from a
 * collection get their content indices and counts set in the constructor. Otherwise the fields are
 * filled externally and preprocess assigns the indices.
 */
package com.prinorix.network.content;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.network.ErrorDetails;
import com.prinorix.network.Preprocessable;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.network.parser.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

/**
 * Parsed API response JSON.
 */
public class DataContent<T extends CODESObject> extends BaseContent implements Preprocessable {

    /**
     * Pretty-printing Gson used only by toString, so a logged response shows its full field tree.
     */
    private static final Gson LOG_GSON =
            GsonFactory.getPreconfiguredBuilder().setPrettyPrinting().create();

    /**
     * Read back as List<T> through unchecked casts, so the element type is not checked when the
     * list is returned.
     */
    private List<? extends CODESObject> objects;

    /**
     * Context of the objects.
     */
    private CODESObject parent;

    private ErrorDetails error;

    @SerializedName("num_results")
    private int objectCount;

    /**
     * Extracted using {@link JsonUtils#extractVideo(JsonObject)}.
     */
    private JsonObject previous;

    /**
     * Extracted using {@link JsonUtils#extractVideo(JsonObject)}.
     */
    private JsonObject next;

    private int totalResults;

    private int startIndex;

    @SerializedName("msg")
    private String message;

    /**
     * Icon shown when there is no content.
     */
    private String emptyIcon;

    /**
     * Text shown when there is no content.
     */
    private String emptyText;



    public DataContent() {

    }

    /**
     * Copies the collection, indexes it and sets both counts to its size; a list of three gives
     * indices 0 to 2 and counts of 3, while startIndex stays 0.
     */
    public DataContent(Collection<T> objects) {
        this.objects = new ArrayList<>(objects);
        preprocess();
        this.objectCount = this.totalResults = objects.size();
    }

    public List<T> getObjects() {
        // A null list comes back as an empty list, so callers need not null-check.
        return (List<T>) Optional.ofNullable(objects).orElse(Collections.emptyList());
    }

    public Optional<CODESObject> getParent() {
        return Optional.ofNullable(parent);
    }

    public Optional<T> getFirstItem() {
        return Optional.ofNullable(objects != null && !objects.isEmpty() ? (T) objects.get(0) : null);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public int getTotalResults() {
        return totalResults;
    }

    @Override
    public String toString() {
        return LOG_GSON.toJson(this);
    }

    public ErrorDetails getErrorDetails() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void preprocess() {
        if (objects != null) {
            // Indices are list positions, so objects that are not CODESContentObject still use up
            // a position: for [content, other, content] the two content objects get 0 and 2.
            for (int i = 0; i < objects.size(); i++) {
                CODESObject object = objects.get(i);
                if (object instanceof CODESContentObject) {
                    ((CODESContentObject) object).setContentIndex(i);
                }
            }
        }
    }

    public String getEmptyIcon() {
        return emptyIcon;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public Video getNext() {
        return JsonUtils.extractVideo(next);
    }

    public Video getPrevious() {
        return JsonUtils.extractVideo(previous);
    }
}
