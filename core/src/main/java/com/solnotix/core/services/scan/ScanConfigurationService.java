/*
 * Declares the operations for scan configurations and scan types: listing them, creating, loading,
 * storing and deleting configurations, and reading the cached lists. ScanConfigurationServiceImpl
 * in this document implements it against the controller's configuration service, and
 * ScanConfigurationServiceFactory supplies that implementation for this interface.
 */
package com.solnotix.core.services.scan;

import com.solnotix.controller.ScanConfig;
import com.solnotix.core.models.Result;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.function.Consumer;

public interface ScanConfigurationService {
    ListenableFuture<Result<List<ScanConfiguration>>> getScanConfigurationsAsync();

    ListenableFuture<Result<List<ScanConfigType>>> getScanTypesAsync();

    void createNewScanConfiguration(ScanConfigType scanTypeModel, Consumer<Result<ScanConfigurationFormModel>> postCallback);

    void loadScanConfiguration(ScanConfigurationFormModel originalFormModel, Consumer<Result<ScanConfigurationFormModel>> postCallback);

    /**
     * In the implementation, changed entries are stored and removed entries are deleted. The
     * callback receives each error message and then an empty string only if nothing failed.
     */
    void updateStoredConfigurations(List<ScanConfiguration> changedConfigurations, List<ScanConfiguration> removedConfigurations, Consumer<String> postCallback);

    ListenableFuture<Result<ScanConfig>> getScanConfigForId(String id);

    ListenableFuture<Boolean> anyScanConfigsAvailable();

    Result<List<ScanConfiguration>> getScanConfigurationsCache();

    Result<List<ScanConfigType>> getScanConfigTypesCache();
}
