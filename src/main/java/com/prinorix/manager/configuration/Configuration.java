/*
 * Main configuration section holding menu items, sections, services, requests, categories, forms
 * and several scalar settings, each bound from the plist key in its @PListField. Every field also
 * has a public setter, so values can be replaced after loading. Getters return the stored
 * reference as is, which may be null. The exceptions are getSections, which substitutes an empty
 * list, and getSocial, which wraps the value in an Optional.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

public final class Configuration extends BaseConfigEntity {

    /**
     * listOf and mapOf name the element or value class held in the collection; here the menu list
     * holds MenuItem objects.
     */
    @PListField(value = "menu", listOf = MenuItem.class)
    private List<MenuItem> menu;

    @PListField(value = "sections", listOf = Section.class)
    private List<Section> sections;

    /**
     * The maps are keyed by String, and mapOf gives the value class, Service here.
     */
    @PListField(value = "services", mapOf = Service.class)
    private Map<String, Service> services;

    @PListField(value = "requests", mapOf = Request.class)
    private Map<String, Request> requests;

    @PListField("routing_protocol")
    private String routingProtocol;

    @PListField("scheme")
    private Scheme scheme;

    @PListField("authentication")
    private Authentication authentication;

    @PListField("authentication_web_example")
    private AuthenticationWebExample authenticationWebExample;

    /**
     * Boxed Integer with no unit or default applied here; it stays null unless loaded or set.
     */
    @PListField("refresh_interval")
    private Integer refreshInterval;

    @PListField(value = "categories", mapOf = Category.class)
    private Map<String, Category> categories;

    @PListField(value = "forms", mapOf = Form.class)
    private Map<String, Form> forms;

    @PListField("social")
    private ConfigSocial social;

    @PListField("launch_parameters")
    private LaunchParameters launchParameters;

    @PListField("level_lock_enabled")
    private Boolean levelLockEnabled;

    /**
     * mapOf = String.class declares plain string values rather than a model class.
     */
    @PListField(value = "passthrough_params", mapOf = String.class)
    private Map<String, String> passthroughParams;

    public Configuration() {}

    public void setRoutingProtocol(String routingProtocol) {
        this.routingProtocol = routingProtocol;
    }

    public String getRoutingProtocol() {
        return routingProtocol;
    }

    public void setRequests(Map<String, Request> requests) {
        this.requests = requests;
    }

    public Map<String, Request> getRequests() {
        return requests;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public List<Section> getSections() {
        // A null field yields a new empty list on each call without storing it, so items added to
        // the returned list are lost, unlike ConfigSocial.getReactions. Use setSections to change
        // the stored list.
        return sections == null ? new ArrayList<>() : sections;
    }

    public void setMenu(List<MenuItem> menu) {
        this.menu = menu;
    }

    public List<MenuItem> getMenu() {
        // Unlike getSections, this returns null when no menu was loaded or set.
        return menu;
    }

    public void setServices(Map<String, Service> services) {
        this.services = services;
    }

    public Map<String, Service> getServices() {
        return services;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthenticationWebExample(AuthenticationWebExample authenticationWebExample) {
        this.authenticationWebExample = authenticationWebExample;
    }

    public AuthenticationWebExample getAuthenticationWebExample() {
        return authenticationWebExample;
    }

    public void setCategories(Map<String, Category> categories) {
        this.categories = categories;
    }

    public Map<String, Category> getCategories() {
        return categories;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setRefreshInterval(Integer refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public Integer getRefreshInterval() {
        return refreshInterval;
    }

    public void setForms(Map<String, Form> forms) {
        this.forms = forms;
    }

    public Map<String, Form> getForms() {
        return forms;
    }

    public void setSocial(ConfigSocial social) {
        this.social = social;
    }

    public Optional<ConfigSocial> getSocial() {
        // Wrapped in Optional, so an absent social section reads as empty rather than null.
        return Optional.ofNullable(social);
    }

    public LaunchParameters getLaunchParameters() {
        return launchParameters;
    }

    public void setLaunchParameters(LaunchParameters launchParameters) {
        this.launchParameters = launchParameters;
    }

    /**
     * Returns the boxed value, null when never assigned; unboxing it in a condition would throw
     * NullPointerException.
     */
    public Boolean isLevelLockEnabled() {
        return levelLockEnabled;
    }

    public void setLevelLockEnabled(Boolean levelLockEnabled) {
        this.levelLockEnabled = levelLockEnabled;
    }

    public void setPassthroughParams(Map<String, String> passthroughParams) {
        this.passthroughParams = passthroughParams;
    }

    public Map<String, String> getPassthroughParams() {
        return passthroughParams;
    }
}
