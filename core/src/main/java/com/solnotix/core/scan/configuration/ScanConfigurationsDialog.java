/*
 * Sets out the dialog that lists scan configurations and hosts one form at a time. The owner fills
 * it with configurations, scan types and a selection, then registers callbacks for creating a
 * configuration of a type, loading a form by key, applying, and removing by key. It also updates
 * list entries by key, reports the modified status, and exposes the selection and exit status.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.view.DialogExitStatus;
import com.solnotix.core.models.view.View;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface ScanConfigurationsDialog extends View<ScanConfigurationsDialogModel> {
    void showDialog();
    void setScanConfigurationsAndScanTypes(Map<String, String> configurations, List<ScanConfigType> scanTypes, String selectedConfig);
    void setCreateConfigurationCallback(Consumer<ScanConfigType> createConfigurationCallback);
    void addScanConfiguration(String key, String scanConfigurationName);
    void setLoadConfigurationFormCallback(Function<String, ScanConfigurationFormView> loadConfiguration);
    ScanConfigurationFormView createScanForm();
    /**
     * The supplier returns a Boolean result back to the dialog.
     */
    void setApplyButtonCallback(Supplier<Boolean> applyButtonCallback);
    void setModifiedStatus(Boolean modifiedStatus);
    void setRemoveConfigurationCallback(Consumer<String> removeConfigurationCallback);
    void renameConfiguration(String configurationKey, String newName);
    String getSelectedConfiguration();
    DialogExitStatus getExitStatus();

    void setCancelText(String message);

    void selectConfiguration(String key);

    void showError(String error);
}
