package com.solnotix.core.issues.services;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.core.issues.LocalViewScansCoordinator;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class LocalViewScansCoordinatorImpl extends ProviderBase implements LocalViewScansCoordinator {

    private static final CSLogger logger = Logger.getLogger(LocalViewScansCoordinatorImpl.class.getName());
    private AtomicBoolean scanInProgress;
    private LicensedToolsConfig.Type toolForRunningScan;

    public LocalViewScansCoordinatorImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        scanInProgress = new AtomicBoolean();
        toolForRunningScan = LicensedToolsConfig.Type.Unknown;
    }

    @Override
    public void startScan(@NotNull String scanConfigId, @NotNull ImmutableSet<Resource> resources,
                          @NotNull RefreshResultsRequest.Tier tier, @NotNull RefreshResultsRequest.Trigger trigger, @NotNull LicensedToolsConfig.Type toolType) {
        // If a scan is already marked in progress, the request is dropped with only a warning.
        // Nothing is queued or retried.
        if (scanInProgress.get()) {
            logger.warn(MessageFormat.format("A {0} scan is already in progress.. Cannot start {1} scan for Scan Config: {2}", toolForRunningScan.toString(), toolType.toString(), scanConfigId));
            return;
        }
        // The hard selection and the local view's issue list are cleared before the scan is
        // requested, so the view does not keep showing results from an earlier run while the new
        // scan is pending.
        getServiceProvider().getService(IssueSelectionService.class).setSelectedIssue(null, SolnoTixIssuesTab.LOCAL_VIEW, SelectionType.HARD);
        getServiceProvider().getService(IssueCoordinator.class).setIssuesAsync(new ArrayList<>(), SolnoTixIssuesTab.LOCAL_VIEW);
        getServiceProvider().getService(ScanService.class).requestScanForConfigAsync(scanConfigId, resources, tier, trigger, toolType);
    }
}
