/*
 * Holds two lists of configured source rows, a current one and a persisted one. Each setter builds
 * a fresh list filled with ConfiguredSourceRow.clone of every given row, while each getter returns
 * the stored list itself.
 */
package com.solnotix.core.issues.models;

import com.solnotix.core.models.view.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The internal configuration model.
 *
 */
public class SourceConfigurationModel implements Model {
    private List<ConfiguredSourceRow> currentSources = new ArrayList<>();
    private List<ConfiguredSourceRow> persistedSources = new ArrayList<>();

    /**
     * Replaces the list instead of clearing it, so a list handed out earlier by getCurrentSources
     * keeps its old rows. A null argument throws NullPointerException when iterated.
     */
    public void setCurrentSources(List<ConfiguredSourceRow> sources) {
        this.currentSources = new ArrayList<>();
        for (ConfiguredSourceRow source : sources) {
            this.currentSources.add(ConfiguredSourceRow.clone(source));
        }
    }

    public List<ConfiguredSourceRow> getCurrentSources() {
        return currentSources;
    }

    public void setPersistedSource(List<ConfiguredSourceRow> sources) {
        this.persistedSources = new ArrayList<>();
        for (ConfiguredSourceRow source : sources) {
            this.persistedSources.add(ConfiguredSourceRow.clone(source));
        }
    }

    public List<ConfiguredSourceRow> getPersistedSources() {
        return persistedSources;
    }
}
