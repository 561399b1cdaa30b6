/*
 * Holds one of two source descriptions for an issues load request, a ConfiguredSource or a
 * ConfigSource, chosen by the constructor used. The getters return the protobuf default instance
 * in place of the one that was not given, so callers never receive null, and the has methods
 * report which one was actually set.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.v1.services.issues.ConfigSource;

public class IssuesLoaderSource {
    private ConfiguredSource configuredSource;
    private ConfigSource configSource;

    public IssuesLoaderSource(ConfiguredSource configuredSource) {
        this.configuredSource = configuredSource;
    }

    public IssuesLoaderSource(ConfigSource configSource) {
        this.configSource = configSource;
    }

    /**
     * If the object was instantiated with a null ConfigSource, the default instance is returned.
     * */
    ConfigSource getConfigSource() {
        return this.configSource == null ? ConfigSource.getDefaultInstance() : this.configSource;
    }

    ConfiguredSource getConfiguredSource() {
        return this.configuredSource == null ? ConfiguredSource.getDefaultInstance() : this.configuredSource;
    }

    boolean hasConfiguredSource() {
        if (this.configuredSource != null) {
            return true;
        } else {
            return false;
        }
    }

    boolean hasConfigSource() {
        if (this.configSource != null) {
            return true;
        } else {
            return false;
        }
    }
}
