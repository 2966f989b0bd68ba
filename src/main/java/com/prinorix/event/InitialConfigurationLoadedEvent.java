/*
 * Immutable event wrapping the loaded InitialConfigurationContent; AuthenticationEventListener
 * handles it and returns early when the configuration is null.
 */
package com.prinorix.event;

import com.prinorix.network.content.InitialConfigurationContent;

public class InitialConfigurationLoadedEvent {
    private final InitialConfigurationContent configuration;

    public InitialConfigurationLoadedEvent(InitialConfigurationContent configuration) {
        this.configuration = configuration;
    }

    public InitialConfigurationContent getConfiguration() {
        return configuration;
    }
}
