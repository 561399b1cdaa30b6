/*
 * Carries the state a source dropdown renders: a map of sources keyed by string, two flags telling
 * whether any server or any source is configured, the selected row and the active source id. Each
 * value is a plain field set and read on its own, and nothing ties the selected row to the map.
 */
package com.solnotix.core.issues.models;

import com.solnotix.core.models.view.Model;

import java.util.LinkedHashMap;
import java.util.Map;

public class SourceDropdownComponentModel implements Model {
    /**
     * Starts as an insertion-ordered map, but setSources swaps in the caller's map as is, so
     * iteration order then follows that map.
     */
    private Map<String, ConfiguredSourceRow> sources = new LinkedHashMap<>();
    /**
     * Both flags stay false until their setters run.
     */
    private boolean atLeastOneConfiguredServer;
    private boolean atLeastOneConfiguredSource;
    /**
     * Null until setSelectedSource is called.
     */
    private ConfiguredSourceRow selectedSource;
    private String activeSourceId = "";

    public void setSources(Map<String, ConfiguredSourceRow> sources) {
        this.sources = sources;
    }

    public Map<String, ConfiguredSourceRow> getSources() {
        return sources;
    }

    public void setAtLeastOneConfiguredServer(boolean atLeastOneConfiguredServer) {
        this.atLeastOneConfiguredServer = atLeastOneConfiguredServer;
    }

    public void setAtLeastOneConfiguredSource(boolean atLeastOneConfiguredSource) {
        this.atLeastOneConfiguredSource = atLeastOneConfiguredSource;
    }

    public boolean atLeastOneConfiguredServer() {
        return atLeastOneConfiguredServer;
    }

    public boolean atLeastOneConfiguredSource() {
        return atLeastOneConfiguredSource;
    }

    public void setSelectedSource(ConfiguredSourceRow value) {
        this.selectedSource = value;
    }

    public ConfiguredSourceRow getSelectedSource() {
        return selectedSource;
    }

    public String getActiveSourceId() {
        return activeSourceId;
    }

    public void setActiveSourceId(String activeSourceId) {
        this.activeSourceId = activeSourceId;
    }
}
