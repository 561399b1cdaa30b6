/*
 * Holds the state of one configuration form, keyed for the surrounding dialog. It pairs the
 * configuration as loaded with an editable deep copy, and the form shows and edits only that copy.
 * The presenter compares the two to detect changes and promotes the copy after an apply.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.view.Model;

import java.util.List;

@SuppressWarnings("ClassCanBeRecord")
public class ScanConfigurationFormModel implements Model {
    private final String key;
    private ScanConfiguration originalScanConfig;
    private final ScanConfiguration modifiedScanConfig;
    private final boolean formLoaded;
    /**
     * The original keeps the caller's object while the modified side is a fresh copy, so form
     * edits never touch the caller's configuration.
     */
    public ScanConfigurationFormModel(final String key, final ScanConfiguration scanConfig, final boolean formLoaded) {
        this.key = key;
        this.originalScanConfig = scanConfig;
        modifiedScanConfig = scanConfig.copy();
        this.formLoaded = formLoaded;
    }

    public List<ScanConfigurationGroup> getGroups() {
        return modifiedScanConfig.getGroups();
    }
    public boolean isFormLoaded() {
        return formLoaded;
    }

    public ScanConfiguration getModifiedScanConfig() {
        return modifiedScanConfig;
    }

    public ScanConfiguration getOriginalScanConfig() {
        return originalScanConfig;
    }

    /**
     * Stores a copy rather than the argument, so later edits to the modified configuration do not
     * also change the original and hide the difference.
     */
    public void setOriginalScanConfig(final ScanConfiguration scanConfig) {
        originalScanConfig = scanConfig.copy();
    }

    public String getKey() {
        return key;
    }
}
