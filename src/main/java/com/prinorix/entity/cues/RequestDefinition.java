/*
 * Network request description read from content: endpoint, method, type, style, title, two flags
 * and two parameter maps. getParameters turns the JSON parameter values into strings and passes
 * the result to RequestModifyHelper.processParameters before returning it.
 */
package com.prinorix.entity.cues;

import androidx.annotation.Nullable;

import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.request.RequestModifyHelper;
import com.google.gson.JsonElement;

import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class RequestDefinition implements NetworkRequest {

    private Map<String, JsonElement> parameters;
    private Map<String, String> fileParameters;

    private String method;
    private String endpoint;
    private String type;
    private String style;
    private String title;

    private Boolean authenticated;
    private Boolean localStore;

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        // Every definition reports itself valid without checking any field.
        return true;
    }

    @Nullable
    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Nullable
    @Override
    public String getMethod() {
        return method;
    }

    @Nullable
    @Override
    public Map<String, String> getParameters() {
        // parameters must be set, because its entry set is streamed directly. Each call builds a
        // new map.
        Map<String, String> map = StreamSupport.stream(parameters.entrySet())
                .collect(Collectors.toMap(Map.Entry::getKey, it -> parseValue(it.getValue())));
        RequestModifyHelper.processParameters(map);
        return map;
    }

    private String parseValue(JsonElement value) {
        // A primitive gives its plain text, so the JSON string "abc" becomes abc and 5 becomes
        // "5". Arrays, objects and JSON null give their JSON text, such as [1,2] or null.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    @Nullable
    @Override
    public Map<String, String> getExtendedParameters() {
        // Returns the same map as getFileParameters.
        return fileParameters;
    }

    public Map<String, String> getFileParameters() {
        return fileParameters;
    }

    public String getStyle() {
        return style;
    }

    public Boolean getAuthenticated() {
        return authenticated;
    }

    public Boolean getLocalStore() {
        return localStore;
    }
}
