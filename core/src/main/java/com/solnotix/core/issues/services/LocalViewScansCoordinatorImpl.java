/*
 * Keeps at most one local view scan running at a time through an atomic in-progress flag shared by
 * startScan, the scan request's callback and a scan state subscription. startScan claims the flag,
 * clears the local view's selection and issue list, then asks the scan service to run the scan.
 * The flag is released when the request fails or returns a non-success result, or later when the
 * scan state service reports a manual scan as COMPLETE. A call made while the flag is held only
 * logs a warning.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.core.issues.LocalViewScansCoordinator;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class LocalViewScansCoordinatorImpl extends ProviderBase implements LocalViewScansCoordinator {

    private static final CSLogger logger = Logger.getLogger(LocalViewScansCoordinatorImpl.class.getName());
    /**
     * Set by startScan's compareAndSet and cleared from the subscription and from the request
     * callback, so reads and writes go through the atomic.
     */
    private AtomicBoolean scanInProgress;
    /**
     * Tool of the last claimed scan; it is read only for the warning when a second scan is
     * refused, and it is not reset when the scan ends.
     */
    private LicensedToolsConfig.Type toolForRunningScan;

    public LocalViewScansCoordinatorImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        scanInProgress = new AtomicBoolean();
        toolForRunningScan = LicensedToolsConfig.Type.Unknown;
        // A manual scan that completes, whatever its result, is no longer in progress.
        getServiceProvider().getService(ScanStateService.class).subscribe(event -> {
            if (event.scanMode() == ScanModeV2.MANUAL && event.scanState() == ScanState.COMPLETE) {
                scanInProgress.set(false);
            }
        });
    }

    @Override
    public void startScan(@NotNull String scanConfigId, @NotNull ImmutableSet<Resource> resources,
                          @NotNull RefreshResultsRequest.Tier tier, @NotNull RefreshResultsRequest.Trigger trigger, @NotNull LicensedToolsConfig.Type toolType) {
        // Claims the flag in one step, so two concurrent callers cannot both pass; for example,
        // while a scan runs the flag is true, compareAndSet(false, true) returns false, and the
        // call returns without touching the selection or the issues.
        if (!scanInProgress.compareAndSet(false, true)) {
            logger.warn(MessageFormat.format("A {0} scan is already in progress.. Cannot start {1} scan for Scan Config: {2}", toolForRunningScan.toString(), toolType.toString(), scanConfigId));
            return;
        }
        toolForRunningScan = toolType;
        // Clears the hard selection and then the issue list of the local view before the request
        // is sent, so the previous scan's results do not remain shown while the new one runs.
        getServiceProvider().getService(IssueSelectionService.class).setSelectedIssue(null, SolnoTixIssuesTab.LOCAL_VIEW, SelectionType.HARD);
        getServiceProvider().getService(IssueCoordinator.class).setIssuesAsync(new ArrayList<>(), SolnoTixIssuesTab.LOCAL_VIEW);
        // A request that fails starts no scan, and so no COMPLETE state will end this one.
        MoreFutures.addCallback(getServiceProvider().getService(ScanService.class).requestScanForConfigAsync(scanConfigId, resources, tier, trigger, toolType),
                new FutureCallback<>() {
                    @Override
                    public void onSuccess(RefreshResultsResponse response) {
                        // A Success response leaves the flag set; it is then released only by the
                        // MANUAL COMPLETE event from the subscription.
                        if (response.getResult() != RefreshResultsResponse.Result.Success) {
                            scanInProgress.set(false);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Throwable t) {
                        scanInProgress.set(false);
                    }
                });
    }
}
