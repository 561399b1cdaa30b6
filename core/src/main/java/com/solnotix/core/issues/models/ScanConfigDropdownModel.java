/*
 * Backs a scan-configuration dropdown with a map of configs and the selected config id. It starts
 * with an empty map and an empty id until the setters run.
 */
package com.solnotix.core.issues.models;

import com.solnotix.core.models.view.Model;

import java.util.Collections;
import java.util.Map;

public class ScanConfigDropdownModel implements Model {

    /**
     * Collections.emptyMap is immutable. setScanConfigs replaces the reference rather than adding
     * to it.
     */
    private Map<String, String> scanConfigs = Collections.emptyMap();

    /**
     * Starts as "" rather than null, so getSelectedScanConfig returns a non-null value before any
     * selection.
     */
    private String selectedScanConfigId = "";
    public ScanConfigDropdownModel() {
    }

    public void setScanConfigs(Map<String, String> scanConfigs) {
        this.scanConfigs = scanConfigs;
    }

    public void setSelectedScanConfig(String scanConfigId) { this.selectedScanConfigId = scanConfigId; }
    public Map<String, String> getScanConfigMap() {
        return scanConfigs;
    }

    public String getSelectedScanConfig() {
        return selectedScanConfigId;
    }
}
