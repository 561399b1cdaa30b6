/*
 * Tracks scan state for two domains: SAST, and every other domain, which shares the SCA fields. A
 * running flag and the most recent manual scan are kept for each. Reloading a domain asks the
 * controller's analysis service for manual scans of that domain in the current analysis context.
 * It keeps the last scan that passes the local domain check and pushes it to that domain's
 * issues-tab presenter. The historical-scan methods both build on getScanInfoAsync, which fetches
 * scan info for the context from the issues service; one converts every entry, the other searches
 * by config name. The async methods queue their work through Fluent's background start and hand
 * back a ListenableFuture.
 */
package com.solnotix.core.scan;

import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.FileScanInfoFilterInfo;
import com.solnotix.controller.services.analysis.FileScanInfoFilterItem;
import com.solnotix.controller.services.analysis.GetFileScanInfoRequest;
import com.solnotix.controller.v1.services.issues.ScanInfoRequest;
import com.solnotix.controller.v1.services.issues.ScanInfoResponse;
import com.solnotix.core.controller.AnalysisService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.converters.scan.FileScanInfoResultToScanResultConverter;
import com.solnotix.core.models.converters.scan.configuration.ScanConfigTypeConverter;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.scan.FileScanInfo;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.view.AbstractIssuesScanViewPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.TimeUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScansCoordinatorImpl extends ProviderBase implements ScansCoordinator, PlugInStateProvider {
    private static final CSLogger logger = Logger.getLogger(ScansCoordinatorImpl.class.getName());

    /**
     * Both flags start false and change only through setScanRunning, called from updateScanState.
     * Any domain other than SAST reads and writes scaScanRunning.
     */
    private boolean sastScanRunning = false;
    private boolean scaScanRunning = false;

    /**
     * These fields are written only by updateScanStatus and stay null until it first finds manual
     * scans for the domain. When the controller returns no manual scans at all, the method returns
     * early and the old value is kept.
     */
    private FileScanInfo mostRecentSastScan;
    private FileScanInfo mostRecentScaScan;

    protected ScansCoordinatorImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Retrieves the status of the most recent manual scan for
     * the specified domain (i.e. Blackduck SCA or SAST). Notifies presenters
     * of the updated status via
     * {@link AbstractIssuesScanViewPresenter#updateManualScanStatus(FileScanInfo)}.
     *
     * @param scanDomain Scan domain which should be checked for updates
     *                   (i.e. blackduck SCA or SAST).
     * @return Most recent `FileScanInfo` for given domain if available.
     */
    @Nullable
    private FileScanInfo updateScanStatus(Domain scanDomain) {
        // A missing analysis service becomes null here so the check below can log the error and
        // give up instead of throwing.
        AnalysisService analysisService = getServiceProvider().getService(ControllerClientService.class)
                .getAnalysisService()
                .orElse(null);

        // The context id is read before the null check so the error message can name the context
        // whose scans could not be loaded.
        AnalysisContext.Id observedContextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();

        if (analysisService == null) {
            logger.error(MessageFormat.format("Unable to load scan info for context id: {0} - AnalysisService is unavailable.", observedContextId.getValue()));
            return null;
        }

        // Only scans of the observed domain that were started manually are of interest
        FileScanInfoFilterInfo.Builder fullScanFilterBuilder = FileScanInfoFilterInfo.newBuilder();
        // Two filter items are added to the request, one for the domain type and one for the
        // manual scan source; the same pair is repeated in scanCriteria below for the debug logs.
        fullScanFilterBuilder.addFilterItems(FileScanInfoFilterItem.newBuilder()
                .setType(FileScanInfoFilterItem.FileScanInfoFilterType.DomainFilterType)
                .setFilterValue(scanDomain.getDomainType().toString())
        );
        fullScanFilterBuilder.addFilterItems(FileScanInfoFilterItem.newBuilder()
                .setType(FileScanInfoFilterItem.FileScanInfoFilterType.ScanSource)
                .setFilterValue(ScanMode.MANUAL.mode)
        );

        // note: GetFileScanInfo -- only retrieve scans related to this context
        Iterator<com.solnotix.controller.services.analysis.FileScanInfo> fullScanInfoResponseIterator =
                analysisService.getFileScanInfo(
                        GetFileScanInfoRequest.newBuilder()
                                .setContextId(observedContextId)
                                .setFilter(fullScanFilterBuilder)
                                .build()
                );

        // The iterator is drained fully before any filtering so the empty check and the logged
        // count cover everything the controller returned.
        ImmutableList<FileScanInfo> manualScanInfoList = getFileScanInfoAsList(fullScanInfoResponseIterator);
        String scanCriteria = "Scan Domain: " + scanDomain + " && Scan Mode: " + ScanMode.MANUAL.mode;

        // Returning here leaves mostRecentSastScan or mostRecentScaScan untouched, unlike the case
        // further down where scans exist but none pass the local domain check.
        if (manualScanInfoList.isEmpty()) {
            logger.debug("Scan status update aborted. No scans meeting the following criteria were found: " + scanCriteria);
            return null;
        }

        // After this log, the list is filtered again locally with isSASTScan for SAST or
        // isBlackDuckScan otherwise. The last remaining element is treated as the most recent, so
        // the choice depends on the order the iterator produced. For example, five manual scans of
        // which only the second and fourth pass the check yield the fourth; if none pass,
        // getLast's default gives null.
        logger.debug("Found " + manualScanInfoList.size() + " scans matching the following criteria: " + scanCriteria);

        // filter the list containing FileScanInfo objects related to the desired domain
        FileScanInfo mostRecentScan = Iterables.getLast(
                manualScanInfoList.stream()
                        .filter((scanDomain == Domain.SAST)
                                ? FileScanInfo::isSASTScan
                                : FileScanInfo::isBlackDuckScan)
                        .collect(Collectors.toList())
        , null);

        // track the most recent scan for the specified domain.
        if (scanDomain == Domain.SAST) {
            // Unlike the empty-list return above, null is stored here as well, so a domain whose
            // scans all fail the local check forgets any earlier scan.
            mostRecentSastScan = mostRecentScan;
        } else {
            mostRecentScaScan = mostRecentScan;
        }

        if (mostRecentScan != null) {
            logger.debug("Received scan status update: " + mostRecentScan);

            IssuesPresenterProvider presenterProvider = getServiceProvider().getService(IssuesPresenterProvider.class);
            // The presenter is looked up by the tab mapped from the domain and cast to
            // AbstractIssuesScanViewPresenter. No presenter is contacted when no scan was
            // selected.
            AbstractIssuesScanViewPresenter presenter = (AbstractIssuesScanViewPresenter) presenterProvider
                    .getIssuesViewPresenterForTab(ConversionUtils.domainToTab(scanDomain));

            // notify the presenter of the update
            if (presenter != null) {
                presenter.updateManualScanStatus(mostRecentScan);
            }
        }

        // Callers get the same value that was stored, which may be null.
        return mostRecentScan;
    }

    /**
     * Notifies presenters that the specified scan (either SAST or BLACKDUCK) is running, and stores the running result locally.
     */
    @Override
    public ListenableFuture<Void> updateRunningScanStateAsync(@NotNull Domain scanDomain, @NotNull String jobId) {
        // The state change is queued through Fluent's background start, and the returned future
        // completes with null once updateScanState has returned.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync((Void v) -> {
                    updateScanState(scanDomain, true, jobId);
                    return MoreFutures.immediateNull();
                })
                .toFuture();
    }

    /**
     * Notifies presenters that the specified scan (either SAST or BLACKDUCK) is complete, and stores the updated result locally.
     */
    @Override
    public ListenableFuture<Void> updateCompleteScanStateAsync(@NotNull Domain scanDomain) {
        // Same path as the running update, but passes false and no job id, so the presenter sees
        // the scan as finished with a null job.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync((Void v) -> {
                    updateScanState(scanDomain, false, null);
                    return MoreFutures.immediateNull();
                })
                .toFuture();
    }

    /**
     * The presenter is told first and the local flag is set afterwards. The flag is updated even
     * when no presenter exists for the domain's tab, so getIsScanRunning stays accurate without a
     * view.
     */
    private void updateScanState(@NotNull Domain scanDomain, boolean running, @Nullable String jobId) {
        IssuesPresenterProvider presenterProvider = getServiceProvider().getService(IssuesPresenterProvider.class);
        AbstractIssuesScanViewPresenter issuesViewPresenter = (AbstractIssuesScanViewPresenter)presenterProvider.getIssuesViewPresenterForTab(ConversionUtils.domainToTab(scanDomain));
        if (issuesViewPresenter != null) {
            issuesViewPresenter.updateScanState(running, jobId);
        }

        setScanRunning(scanDomain, running);
    }

    /**
     * Retrieves the status of the most recent manual scan for the specified domain.
     *
     * @param scanDomain Scan domain which should be checked for updates
     *                   (e.g. blackduck SCA or SAST).
     * @return Most recent `FileScanInfo` for given domain if available.
     */
    @Override
    public ListenableFuture<FileScanInfo> reloadLastCompletedManualScanInfoAsync(@NotNull Domain scanDomain) {
        // The synchronous updateScanStatus runs inside the background step and its result,
        // possibly null, is wrapped in an already completed future.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync((Void v) -> Futures.immediateFuture(updateScanStatus(scanDomain)))
                .toFuture();
    }

    /**
     * Fetches all historical scan info.
     */
    @Override
    public ListenableFuture<ScanInfoResponse> getScanInfoAsync() {
        // When the issues service is unavailable, this completes with null rather than failing,
        // and both historical-scan methods below treat a null response as an error result.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync((Void v) -> {
                    IssuesService issueService = getServiceProvider().getService(ControllerClientService.class)
                            .getIssuesService()
                            .orElse(null);

                    if (issueService == null) {
                        logger.error("Unable to retrieve issues service while attempting to load historical scan info.");
                        return MoreFutures.immediateNull();
                    }

                    AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
                    ScanInfoRequest request = ScanInfoRequest.newBuilder()
                            .setContextId(contextId)
                            .build();

                    // The future from the issues service is returned as the step's result, so the
                    // chain completes only when that remote call does.
                    ListenableFuture<ScanInfoResponse> scanInfoResponseFuture = issueService.GetHistoricalScanInfoAsync(request);
                    return scanInfoResponseFuture;
                })
                .toFuture();
    }

    /**
     * Transforms the results of a scanInfoRequest into historical scans, and returns the results via a future result.
     */
    @Override
    public ListenableFuture<Result<List<HistoricalScan>>> loadHistoricalScansAsync() {
        // Each call starts a fresh getScanInfoAsync request, so nothing is cached between loads.
        return Fluent
                .begin(getScanInfoAsync())
                .thenAsync((ScanInfoResponse scanInfoResponse) -> {
                    // A null response comes from the missing-service branch of getScanInfoAsync;
                    // it is reported as a failed Result carrying a localized message instead of an
                    // exception.
                    if (scanInfoResponse == null) {
                        logger.error("Error encountered while loading historical scan info; 'scanInfoResponse' was null.");
                        return Futures.immediateFuture(new Result<List<HistoricalScan>>(Messages.getMessage("LocalView_ErrorLoadingHistoricalScans")));
                    }

                    // A response that carries an error is also turned into a failed Result, with
                    // the server's error text merged into the localized message.
                    if (scanInfoResponse.hasError()) {
                        String error = MessageFormat.format(Messages.getMessage("LocalView_ErrorLoadingHistoricalScans_ExtraInfo"), scanInfoResponse.getError());
                        logger.error(error);
                        return Futures.immediateFuture(new Result<List<HistoricalScan>>(error));
                    }

                    // Have the non-null scan info response, so process it
                    List<HistoricalScan> historicalScans = new ArrayList<>();
                    // Each entry becomes one HistoricalScan in response order; an empty scan info
                    // list gives a successful Result holding an empty list.
                    for (com.solnotix.controller.services.analysis.FileScanInfo info : scanInfoResponse.getScanInfoList()) {
                        // general info
                        String name = info.getScanConfig().getConfigId().getName();
                        // The scan config name is used as both the display name and the id, and
                        // the same name is what getRemoteReferenceForHistoricalScanConfigAsync
                        // matches against.
                        String id = name;
                        ScanConfigType scanConfigType = new ScanConfigTypeConverter().convert(info.getScanConfig().getScanType());
                        // The raw entry is also wrapped in a model FileScanInfo and passed into
                        // the HistoricalScan next to the converted type, result and local
                        // date-time.
                        ScanResult result = new FileScanInfoResultToScanResultConverter().convert(info.getLastResult());
                        LocalDateTime dateTime = TimeUtils.timestampToLocalDateTime(info.getAnalysisTime());
                        HistoricalScan scan = new HistoricalScan(
                                name,
                                id,
                                scanConfigType,
                                result,
                                dateTime,
                                info.getError(),
                                new FileScanInfo(info)
                        );

                        historicalScans.add(scan);
                    }

                    return Futures.immediateFuture(new Result<>(historicalScans));
                }).toFuture();
    }

    /**
     * Looks up the remote reference of the issue source for the historical scan whose config name
     * equals scanConfigId, reusing the same historical fetch as loadHistoricalScansAsync.
     */
    @Override
    public ListenableFuture<Result<RemoteReference>> getRemoteReferenceForHistoricalScanConfigAsync(@NotNull String scanConfigId) {
        return Fluent
                .begin(getScanInfoAsync())
                .thenAsync((ScanInfoResponse scanInfoResponse) -> {

                    // Null and error responses become failed Results with plain English messages
                    // here, not the localized ones used by loadHistoricalScansAsync.
                    if (scanInfoResponse == null) {
                        String error = "Error encountered while loading historical scan info; 'scanInfoResponse' was null.";
                        logger.error(error);
                        return Futures.immediateFuture(new Result<RemoteReference>(error));
                    }

                    if (scanInfoResponse.hasError()) {
                        String error = "Error encountered while loading historical scan info. 'scanInfoResponse' contained an error: " + scanInfoResponse.getError();
                        logger.error(error);
                        return Futures.immediateFuture(new Result<RemoteReference>(error));
                    }

                    // Have the non-null scan info response, so process it
                    for (com.solnotix.controller.services.analysis.FileScanInfo info : scanInfoResponse.getScanInfoList()) {
                        // general info
                        String name = info.getScanConfig().getConfigId().getName();
                        // The comparison is an exact, case-sensitive equals on the config name,
                        // and the first matching entry ends the search, so later entries with the
                        // same name are never read.
                        if (scanConfigId.equals(name)) {
                            // scanConfigId matches the one that's being searched for.

                            RemoteReference reference = info.getScanConfig().getIssueSource().getReference();
                            return Futures.immediateFuture(new Result<>(reference));
                        }
                    }

                    // This is reached only when no entry's config name matched, including when the
                    // response holds no scan info at all.
                    String error = "Error encountered while loading historical scan info. Could not find a historical scan that had a scan config id matching: " + scanConfigId;
                    logger.error(error);
                    return Futures.immediateFuture(new Result<RemoteReference>(error));
                }).toFuture();
    }

    /**
     * Resetting completes at once and leaves the running flags and the stored most recent scans as
     * they are.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> resetAsync() {
        return MoreFutures.immediateNull();
    }

    /**
     * Reports the flag last set through updateScanState; before any update this is false for every
     * domain.
     */
    @Override
    public boolean getIsScanRunning(@NotNull Domain scanDomain) {
        if (scanDomain == Domain.SAST) {
            return sastScanRunning;
        } else {
            return scaScanRunning;
        }
    }

    /**
     * Non-SAST domains all share the SCA flag, mirroring getIsScanRunning.
     */
    private void setScanRunning(Domain scanDomain, boolean running) {
        if (scanDomain == Domain.SAST) {
            sastScanRunning = running;
        } else {
            scaScanRunning = running;
        }
    }

    /**
     * Returns the most recent scan recorded for the given domain, if any.
     */
    @Override
    public FileScanInfo getMostRecentScanOfType(Domain scanDomain) {
        // May return null until reloadLastCompletedManualScanInfoAsync has found a matching scan
        // for the domain. It is also null after a reload whose scans all failed the local domain
        // check.
        if (scanDomain == Domain.SAST) {
            return mostRecentSastScan;
        } else {
            return mostRecentScaScan;
        }
    }

    /**
     * Drains the given iterator and wraps each controller FileScanInfo in a model FileScanInfo.
     *
     * @param fileScanInfoResponseIterator iterator over FileScanInfo objects
     * @return the wrapped FileScanInfo objects, in iteration order
     */
    private ImmutableList<FileScanInfo> getFileScanInfoAsList(Iterator<com.solnotix.controller.services.analysis.FileScanInfo> fileScanInfoResponseIterator) {
        // The builder keeps insertion order, which updateScanStatus relies on when it takes the
        // last filtered element as the most recent scan.
        ImmutableList.Builder<FileScanInfo> fileScanInfoList = ImmutableList.builder();

        while (fileScanInfoResponseIterator.hasNext()) {
            fileScanInfoList.add(new FileScanInfo(fileScanInfoResponseIterator.next()));
        }

        return fileScanInfoList.build();
    }
}
