package com.solnotix.core.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.core.models.resources.Resource;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A service for making scan requests to code sight
 */
public interface ScanService {

    /**
     * Makes a request to perform code sight scan
     *
     * @param ideModules A collection of IDE modules to include in the scan
     * @param tier       The level of check to use
     * @param trigger    What triggered the scan
     * @param toolType   type of tool that should be invoked
     * @return The result from the scan request
     */
    @Deprecated(forRemoval = true)
    @NotNull
    RefreshResultsResponse requestScan(@NotNull final ImmutableSet<Resource> ideModules,
                                       @NotNull final RefreshResultsRequest.Tier tier,
                                       @NotNull final RefreshResultsRequest.Trigger trigger,
                                       @NotNull final LicensedToolsConfig.Type toolType);


    /**
     * Asynchronous form of requestScan, also marked for removal.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ListenableFuture<RefreshResultsResponse> requestScanAsync(@NotNull final ImmutableSet<Resource> ideModules,
                                                              @NotNull final RefreshResultsRequest.Tier tier,
                                                              @NotNull final RefreshResultsRequest.Trigger trigger,
                                                              @NotNull final LicensedToolsConfig.Type toolType);

    /**
     * Returns tool type that was requested in last scan.
     */
    @Deprecated(forRemoval = true)
    LicensedToolsConfig.Type getLastRequestedScanToolType();


    /**
     * Tier sent with the last requested scan, the counterpart of getLastRequestedScanToolType.
     */
    @Deprecated(forRemoval = true)
    RefreshResultsRequest.Tier getLastRequestedScanTier();

    /**
     * The only request method not marked for removal; it takes the same arguments as
     * requestScanAsync plus the path of the config to scan with, so new callers should use it.
     */
    @NotNull
    ListenableFuture<RefreshResultsResponse> requestScanForConfigAsync(@NotNull String configPath,
                                                                       @NotNull ImmutableSet<Resource> ideModules,
                                                                       @NotNull RefreshResultsRequest.Tier tier,
                                                                             @NotNull RefreshResultsRequest.Trigger trigger,
                                                                             @NotNull LicensedToolsConfig.Type toolType);
}
