/*
 * Holds the initial configuration as parsed: scheme, sections, menu, authentication, forms,
 * requests, services, categories and user data, most of them as public fields. preprocess walks
 * the requests, the forms and then the sections, handing each to one reflective reference resolver
 * so that their field references get resolved. Any of those three collections that is null is
 * skipped. Some accessors turn missing values into Optional.empty or an empty map, while the other
 * getters return the raw field.
 */
package com.prinorix.network.content;

import com.prinorix.entity.UserInfo;
import com.prinorix.manager.configuration.Authentication;
import com.prinorix.manager.configuration.Category;
import com.prinorix.manager.configuration.ConfigSocial;
import com.prinorix.manager.configuration.LaunchParameters;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Request;
import com.prinorix.manager.configuration.Scheme;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Service;
import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.plist.ReflectiveReferenceResolver;
import com.prinorix.manager.configuration.plist.ReflectiveReferenceResolverFactory;
import com.prinorix.network.Preprocessable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

/**
 * Stores the initial deserialized config JSON.
 */
public class InitialConfigurationContent extends BaseContent implements Preprocessable {

    public Scheme scheme;

    public List<Section> sections;

    public List<MenuItem> menu;

    public Authentication authentication;

    private Map<String, String> messagesOn;

    public Map<String, Form> forms;

    /**
     * Map of request ids and the values to use for them.
     */
    public Map<String, Request> requests;

    public Integer refreshInterval;

    public String routingProtocol;

    public Map<String, Service> services;

    public Map<String, Category> categories;

    private ConfigSocial social;

    private LaunchParameters launchParameters;

    /**
     * Arrives as an array of user records; getUserInfo exposes only the first and is empty when
     * the array is null or empty.
     */
    private UserInfo[] objects;

    private Boolean levelLockEnabled;

    private Map<String, String> passthroughParams;

    public Optional<Service> getVideoService() {
        // Looks up the services map under the key video; getRadioService does the same with radio,
        // and both are empty when the map is null.
        return findService("video");
    }

    public Optional<Service> getRadioService() {
        return findService("radio");
    }

    public Optional<UserInfo> getUserInfo() {
        return Optional.ofNullable(objects != null && objects.length > 0 ? objects[0] : null);
    }

    public Map<String, String> getMessagesOn() {
        // A missing map is replaced by an immutable empty map, so callers can read the result but
        // cannot add to it when nothing was configured.
        return messagesOn == null ? Collections.emptyMap() : messagesOn;
    }

    private Optional<Service> findService(String type) {
        return Optional.ofNullable(services != null && type != null ? services.get(type) : null);
    }

    @Override
    public void preprocess() {
        // One resolver instance serves all three loops.
        ReflectiveReferenceResolver resolver = ReflectiveReferenceResolverFactory.createResolver();
        if (requests != null) {
            for (Request request : requests.values()) {
                resolver.resolveFieldReferencesForObject(request);
            }
        }

        if (forms != null) {
            for (Form form : forms.values()) {
                resolver.resolveFieldReferencesForObject(form);
            }
        }

        if (sections != null) {
            for (Section section : sections) {
                resolver.resolveFieldReferencesForObject(section);
            }
        }
    }

    public ConfigSocial getSocial() {
        return social;
    }

    public LaunchParameters getLaunchParameters() {
        return launchParameters;
    }

    public Boolean getLevelLockEnabled() {
        return levelLockEnabled;
    }

    public Map<String, String> getPassthroughParams() {
        return passthroughParams;
    }
}
