/*
 * Holds the dialog's scan configuration entries in a map keyed by a per-entry key, each entry
 * bundling a form model, form view, presenter and a lifecycle state. Deletion and apply are
 * tracked through that state: NEW entries are dropped outright when deleted, stored ones are
 * marked DELETED until removeDeletedConfigurations runs, and setConfigurationsToPreExisting then
 * marks the survivors as stored. The filtered getters turn the map into lists of original or
 * edited configurations for saving and for the dialog result, alongside an applied flag and a
 * selected configuration string.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.view.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScanConfigurationsDialogModel implements Model {
    private HashMap<String, ScanConfigurationInformation> scanConfigurations = new LinkedHashMap<>();
    private boolean applied = false;
    /**
     * Starts empty rather than null; the presenter passes it to the view together with the loaded
     * configuration names.
     */
    private String selectedScanConfig = "";

    public void setScanConfigurations(HashMap<String, ScanConfigurationInformation> scanConfigurations) {
        this.scanConfigurations = scanConfigurations;
    }

    public void addScanConfiguration(ScanConfigurationInformation scanConfiguration) {
        scanConfigurations.put(scanConfiguration.getKey(), scanConfiguration);
    }

    /**
     * The key must be present; for a missing key get returns null and the chained call throws a
     * NullPointerException, as in the other key lookups below.
     */
    public ScanConfigurationFormView getScanConfigurationForm(String key) {
        return scanConfigurations.get(key).getForm();
    }

    /**
     * Includes every entry whatever its state, deleted ones too, and yields each form's edited
     * configuration.
     */
    public List<ScanConfiguration> getScanConfigurations() {
        return scanConfigurations.values().stream()
                .map(ScanConfigurationInformation::getModel)
                .map(ScanConfigurationFormModel::getModifiedScanConfig)
                .collect(Collectors.toList());
    }

    /**
     * Only PRE_EXISTING entries count, mapped to their original configuration; after a successful
     * apply every surviving entry is PRE_EXISTING, so newly saved ones are included too.
     */
    public List<ScanConfiguration> getAppliedConfigurations() {
        return scanConfigurations.values().stream()
                .filter(scanConfigurationInformation -> scanConfigurationInformation.getState() == ConfigState.PRE_EXISTING)
                .map(ScanConfigurationInformation::getModel)
                .map(ScanConfigurationFormModel::getOriginalScanConfig)
                .collect(Collectors.toList());
    }

    public List<ScanConfigurationFormPresenter> getScanConfigurationFormPresenters() {
        return scanConfigurations.values().stream()
                .map(ScanConfigurationInformation::getPresenter)
                .collect(Collectors.toList());
    }

    public void deleteScanConfiguration(String key) {
        ScanConfigurationInformation scanConfig = scanConfigurations.get(key);
        // A NEW entry was never stored, so it is dropped at once; stored entries stay as DELETED
        // so getDeletedConfigurations can report them for removal.
        if (scanConfig.getState() == ConfigState.NEW) {
            scanConfigurations.remove(key);
        } else {
            scanConfig.setState(ConfigState.DELETED);
        }
    }

    public List<ScanConfiguration> getDeletedConfigurations() {
        return scanConfigurations.values().stream()
                .filter(scanConfigurationInformation -> scanConfigurationInformation.getState() == ConfigState.DELETED)
                .map(ScanConfigurationInformation::getModel)
                .map(ScanConfigurationFormModel::getOriginalScanConfig)
                .collect(Collectors.toList());
    }

    public List<ScanConfiguration> getCreatedConfigurations() {
        return scanConfigurations.values().stream()
                .filter(scanConfigurationInformation -> scanConfigurationInformation.getState() == ConfigState.NEW)
                .map(ScanConfigurationInformation::getModel)
                .map(ScanConfigurationFormModel::getOriginalScanConfig)
                .collect(Collectors.toList());
    }

    public void removeDeletedConfigurations() {
        // Keys are gathered first and removed in a second loop because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        ArrayList<String> toDelete = new ArrayList<>();
        for (Map.Entry<String, ScanConfigurationInformation> scanConfigInfo : scanConfigurations.entrySet()) {
            if (scanConfigInfo.getValue().getState() == ConfigState.DELETED) {
                toDelete.add(scanConfigInfo.getKey());
            }
        }
        for (String key : toDelete) {
            scanConfigurations.remove(key);
        }
    }

    public void setConfigurationsToPreExisting() {
        // Must run after removeDeletedConfigurations, otherwise DELETED entries would be turned
        // back into PRE_EXISTING.
        for (ScanConfigurationInformation scanConfigInfo : scanConfigurations.values()) {
            scanConfigInfo.setState(ConfigState.PRE_EXISTING);
        }
    }

    public ScanConfigurationFormModel getScanConfiguration(String key) {
        return scanConfigurations.get(key).getModel();
    }

    public ScanConfigurationFormPresenter getScanConfigurationPresenter(String key) {
        return scanConfigurations.get(key).getPresenter();
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean getApplied() {
        return applied;
    }

    public void setSelectedScanConfig(String selectedScanConfig) {
        this.selectedScanConfig = selectedScanConfig;
    }

    public String getSelectedScanConfig() {
        return selectedScanConfig;
    }

    public enum ConfigState {
        PRE_EXISTING, NEW, DELETED
    }
}
