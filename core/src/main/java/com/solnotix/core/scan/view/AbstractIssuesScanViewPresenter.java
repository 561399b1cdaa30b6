/*
 * Drives the issues view for manually started scans. It binds the view's run, cancel,
 * details-popover and show-old-issues actions to private handlers, and turns scan state and result
 * reports into view updates. runScan gathers the files to scan on a background thread and asks
 * ScanService to start the scan. If the response is null or not Success, it builds a failed
 * FileScanInfo and sends it through updateManualScanStatus, the same path a real completed scan
 * takes. The shared fields isRunning, lastScanInfo and scanName are written by updateScanState,
 * updateManualScanStatus and hideIssueTableForRunningScanAsync, then read by the details popover
 * and the periodic last-scan timer; scan-related view changes are posted to the main thread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.services.analysis.CancelRequest;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.controller.services.analysis.ScanState;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.converters.scan.FileScanInfoResultToScanResultConverter;
import com.solnotix.core.models.converters.scan.ScanTypeToUserStringConverter;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.FileScanInfo;
import com.solnotix.core.models.scan.ManualScanType;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.utils.ViewUtils;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.IssuesScanView;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.AbstractAnalysisContextService;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.timer.Timer;
import com.solnotix.core.utils.timer.TimerProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import vendor.com.google.protobuf.Timestamp;

/**
 * Base presenter for issue views that show manual scans; subclasses supply the tab, logger,
 * entitlement check and warning component, and TIssue fixes the issue type held by the model and
 * the view.
 */
@Deprecated(forRemoval = true)
public abstract class AbstractIssuesScanViewPresenter<TIssue extends Issue>
        extends AbstractIssuesViewPresenter<IssuesScanView<TIssue>, TIssue> {
    /**
     * Created lazily by startLastScanTimerIfNecessary inside a null check and never reassigned, so
     * at most one periodic refresh task exists per presenter.
     */
    @Nullable private Timer lastScanUpdateTimer;

    /**
     * Latest info passed to updateManualScanStatus, including the failed entries built by
     * handleScanRequestFailed; the completed-scan popover and the fuzzy time refresh read it, and
     * it stays null until the first report.
     */
    @Nullable protected FileScanInfo lastScanInfo = null;
    /**
     * Set by updateScanState; showScanDetailsPopover uses it to choose between querying the live
     * scan list and showing the last completed result.
     */
    protected boolean isRunning = false;

    /**
     * Display name of the scan that is hiding the issue table, set by
     * hideIssueTableForRunningScanAsync; the completed-scan popover reuses it to name non-failed
     * results.
     */
    protected AtomicReference<String> scanName = new AtomicReference<>();

    /**
     * Presenter of the last built scan details popover; overrideScanDetailsPopoverIfPresent checks
     * its message to decide whether a visible popover must be rebuilt.
     */
    @Nullable private PopoverPresenter<?, ?> currentPopoverPresenter;

    protected AbstractIssuesScanViewPresenter(
            @NotNull ServiceProvider serviceProvider,
            @Nullable IssuesScanView<TIssue> view,
            @Nullable IssuesModel<TIssue> model) {
        super(serviceProvider, view, model);

        final PluginStateService pluginStateService = serviceProvider.getService(PluginStateService.class);
        // On every plugin state change the table's emptiness is checked asynchronously, and only
        // the update-warning state combined with an empty table shows the subclass warning
        // component, so a populated table is left in place.
        pluginStateService.addPluginStateChangedListener(state -> getView().ifPresent(issuesView -> {
            Fluent.begin(issuesView.isIssuesTableEmptyAsync())
                    .thenAsync(isTableEmpty -> {
                        if (state.equals(PluginStateService.PluginStateTypeEnum.UPDATE_WARNING_MSG) && isTableEmpty) {
                            setWarningMessageComponent();
                        }

                        return Futures.immediateVoidFuture();
                    });
        }));
    }

    @Override
    protected void initView(IssuesModel<TIssue> model) {
        super.initView(model);

        // Bind the view's buttons to this presenter's private handlers after the base class has
        // set up the model, so each user action reaches runScan, cancelScan,
        // showScanDetailsPopover or showOldIssues.
        getView().ifPresent(view -> {
            view.setRunScanAction(this::runScan);
            view.setCancelScanAction(this::cancelScan);
            view.setOpenScanDetailsPopoverAction(this::showScanDetailsPopover);
            view.setShowOldIssuesAction(this::showOldIssues);
        });
    }

    @Override
    protected void sortIssues(IssuesSortState sortState) {
        // Sorting for the current tab is handed to IssueSortService off the calling thread;
        // neither the background task nor the sort future is awaited, so this method returns at
        // once.
        Threading.runOnBackgroundThreadAsync(unused -> {
            getServiceProvider().getService(IssueSortService.class).sortIssuesAsync(sortState, getTab());
            return null;
        });
    }

    /**
     * Handles the user's request to see issues from earlier manual scans. On a background thread
     * it lifts the manual-mode reload block for the current tab and requests a manual-mode reload,
     * then shows the issue table.
     */
    private void showOldIssues() {
        Fluent.beginOnBackgroundThread()
                .thenAsync(unused -> {
                    final SolnoTixIssuesTab currentTab = getTab();
                    final IssueCoordinator issueCoordinator =
                            getServiceProvider().getService(IssueCoordinator.class);

                    logger.debug(MessageFormat.format(
                            "Allowing manual scan issue reload for tab {0} because of user request: {1}.",
                            currentTab,
                            IssueCoordinator.IssueReloadState.ALLOW));
                    // The permission must be set before the reload request.
                    // handleScanRequestFailed sets DENY_LAST_SCAN_ERRORED, and this is the place
                    // in this class that sets ALLOW again.
                    issueCoordinator.setAllowManualModeIssueReload(
                            IssueCoordinator.IssueReloadState.ALLOW, currentTab);
                    // The next step is chained on this future, so showIssueTableAsync runs only
                    // after the reload request completes.
                    return issueCoordinator.requestReloadIssuesAsync(null, ScanMode.MANUAL, currentTab);
                })
                .thenAsync(unused -> showIssueTableAsync());
    }

    /**
     * Every report is recorded, even incomplete ones, so the timer and popover always read the
     * newest info; the view itself changes only once the state is Complete.
     */
    public void updateManualScanStatus(FileScanInfo info) {
        lastScanInfo = info;

        getView().ifPresent(view -> {
            ScanState.State state = info.getState();
            // Non-complete states update only lastScanInfo; the running indicator is driven by
            // updateScanState instead.
            if (state != ScanState.State.Complete) {
                return;
            }

            // Atomic holders let the values chosen in the switch be read inside the main-thread
            // lambda below, which needs effectively final locals.
            final AtomicReference<String> status = new AtomicReference<>();
            final AtomicReference<ScanResult> result = new AtomicReference<>();

            // Refresh an open scan details popover so it is rebuilt from the lastScanInfo just
            // stored.
            overrideScanDetailsPopoverIfPresent();

            // For example, a Failed result gives the localized ScansLastResultFailed text and
            // ScanResult.FAILED. Any other unlisted value logs a warning and returns, leaving the
            // view, the job id and the timer unchanged.
            switch (info.getLastResult()) {
                case Succeeded:
                    status.set(Messages.getMessage("ScansLastResultSucceeded"));
                    result.set(ScanResult.SUCCEEDED);
                    break;
                case Failed:
                    status.set(Messages.getMessage("ScansLastResultFailed"));
                    result.set(ScanResult.FAILED);
                    break;
                case Cancelled:
                    status.set(Messages.getMessage("ScansLastResultCancelled"));
                    result.set(ScanResult.CANCELLED);
                    break;
                default:
                    logger.warn("Unknown scan result type reported: " + info.getLastResult());
                    return;
            }

            final String briefMessage;
            // The tool label checks Sigma first, then Coverity, and falls back to Black Duck for
            // any other tool.
            if (info.isSigmaScan()) {
                briefMessage = Messages.getMessage("ManualScanTypeSigma");
            } else if (info.isCoverityScan()) {
                briefMessage = Messages.getMessage("ManualScanTypeCoverity");
            } else {
                briefMessage = Messages.getMessage("ManualScanTypeBlackDuck");
            }

            // A null or empty path marks a full-project scan, whose message has no file argument;
            // otherwise the file name sits between the status and the formatted analysis time.
            final String fileName = info.getFilePath();

            // @formatter:off
            String detailedMessage = ((fileName == null) || fileName.isEmpty())

                    // Full scan
                    ? MessageFormat.format(Messages.getMessage("IssuesViewLastScanDetailedMessageFullScan"),
                        briefMessage,
                        status.get(),
                        ViewUtils.DATETIME_FORMATTER.format(info.getAnalysisTime()))

                    // File scan
                    : MessageFormat.format(Messages.getMessage("IssuesViewLastScanDetailedMessageFileScan"),
                        briefMessage,
                        status.get(),
                        fileName,
                        ViewUtils.DATETIME_FORMATTER.format(info.getAnalysisTime()));
            // @formatter:on

            // We need to run on main thread because we manipulate UI components.
            Threading.runOnMainThreadAsync(unused -> {
                ScanResult scanResult = result.get();

                // Clearing the running flag and the cancellable job id together ends the scan on
                // screen; the elapsed text is computed from the analysis time delta when this task
                // runs.
                view.setScanRunning(false);
                view.updateLastManualScanResult(
                        scanResult,
                        briefMessage,
                        detailedMessage,
                        ViewUtils.getElapsedTimeUntilNow(info.getCurrentAnalysisTimeDelta()));

                view.updateJobIdToCancel(null);
                return null;
            });

            // Reached only after a Complete report with a known result, so the fuzzy time refresh
            // starts with the first finished scan.
            startLastScanTimerIfNecessary();
        });
    }

    /**
     * Runs on the main thread because it reads popover visibility. Only a visible popover whose
     * message is a scan details message is rebuilt; any other open popover is left unchanged.
     */
    private void overrideScanDetailsPopoverIfPresent() {
        getView().ifPresent(view -> {
            Threading.runOnMainThreadAsync(unused -> {

                boolean isScanDetailsPopoverVisible = view.isPopoverVisible()
                        && currentPopoverPresenter != null
                        && currentPopoverPresenter.getNotificationMessage().isScanDetailsMessage();

                if (isScanDetailsPopoverVisible) {
                    showScanDetailsPopover();
                }

                return null;
            });
        });
    }

    /**
     * The running flag is stored before the popover refresh is posted, so the rebuilt popover
     * takes the right running or completed branch. The view keeps jobId for its cancel action, and
     * null clears it, as updateManualScanStatus does.
     */
    public void updateScanState(boolean running, String jobId) {
        isRunning = running;

        overrideScanDetailsPopoverIfPresent();

        getView().ifPresent(view -> {
            // We need to run on main thread because we manipulate UI components.
            Threading.runOnMainThreadAsync(unused -> {
                view.setScanRunning(running);
                view.updateJobIdToCancel(jobId);
                return null;
            });
        });
    }

    /**
     * Maps the tool and scope to a display name. For example, Coverity with singleFileScan true
     * gives COVERITY_SINGLE_FILE's text, and Black Duck uses the full scan name whatever
     * singleFileScan is; other tools fall back to a generic localized name.
     */
    public ListenableFuture<Void> hideIssueTableForRunningScanAsync(LicensedToolsConfig.Type toolType, boolean singleFileScan) {
        switch (toolType) {
            case Coverity:
                scanName.set(singleFileScan ? ManualScanType.COVERITY_SINGLE_FILE.getDisplayText() : ManualScanType.COVERITY_FULL_SCAN.getDisplayText());
                break;
            case Blackduck:
                scanName.set(ManualScanType.BLACK_DUCK_FULL_SCAN.getDisplayText());
                break;
            case Sigma:
                scanName.set(singleFileScan ? ManualScanType.SIGMA_SINGLE_FILE.getDisplayText() : ManualScanType.SIGMA_FULL_SCAN.getDisplayText());
                break;
            default:
                scanName.set(Messages.getMessage("ManualScanTypeFallback"));
        }

        // The name is stored before switching to the main thread so the completed-scan popover can
        // reuse it; the returned future completes once the main-thread step has run, whether or
        // not a view is attached.
        return Fluent.beginOnMainThread()
                .thenAsync(unused -> {
                    getView().ifPresent(view -> view.hideIssueTableScanInProgress(scanName.get()));
                    return Futures.immediateFuture(null);
                })
                .toFuture();
    }

    /**
     * failed is passed straight to the view's error state; handleScanRequestFailed passes true and
     * does not wait for the returned future.
     */
    public ListenableFuture<Void> hideIssuesTableForErroredScanAsync(boolean failed) {
        return Fluent.beginOnMainThread()
                .thenAsync(unused -> {
                    getView().ifPresent(view -> view.hideIssueTableScanError(failed));
                    return Futures.immediateFuture(null);
                })
                .toFuture();
    }

    @Override
    protected abstract boolean isEntitledForView();

    @Override
    protected abstract CSLogger initLogger();

    @Override
    protected abstract SolnoTixIssuesTab getTab();

    @Override
    protected abstract void setWarningMessageComponent();

    /**
     * Starts a manual scan chosen by the user. For SAST tools the chosen type is saved in
     * IssuesViewStateService first, so it is kept even if starting the scan fails.
     */
    private void runScan(ManualScanType scanType) {
        logger.info("User requested manual scan of type " + scanType);

        if (scanType.getToolDomain() == Domain.SAST) {
            final IssuesViewStateService issuesViewStateService =
                    getServiceProvider().getService(IssuesViewStateService.class);
            issuesViewStateService.setSASTLastManualScanType(scanType);
        }

        // Starts empty and holds either the open file's path for fast scans or a localized
        // placeholder when no file is open, then feeds the failed entry in
        // handleScanRequestFailed.
        final AtomicReference<String> filePath = new AtomicReference<>("");
        Fluent.beginOnBackgroundThread()
                .thenAsync(unused -> {
                    // Fast-tier scans target only the active editor file. An empty set is still
                    // sent when no editor file exists, and a scan.config.no.files error code in
                    // the response is handled below.
                    if (scanType.getScanTier() == RefreshResultsRequest.Tier.Fast) {
                        final EditorService editorService = getServiceProvider().getService(EditorService.class);
                        final Resource currentResource = editorService.getCurrentEditorFileResource();

                        if (currentResource != null) {
                            // We will need to know the absolute file path later if the request fails
                            filePath.set(currentResource.getAbsolutePath());
                            return Futures.immediateFuture(ImmutableSet.of(currentResource));
                        } else {
                            return Futures.immediateFuture(ImmutableSet.of());
                        }
                    } else {
                        // Other tiers scan all open project resources. The cast requires the
                        // registered AnalysisContextService to be the abstract implementation, and
                        // getOpenProjectResourcesAsync is started on the main thread.
                        final AbstractAnalysisContextService acService = (AbstractAnalysisContextService) getServiceProvider().getService(AnalysisContextService.class);
                        return Fluent.beginOnMainThread()
                                .thenAsync(unused1 -> acService.getOpenProjectResourcesAsync())
                                .toFuture();
                    }
                })
                .thenAsync(filesToScan ->
                        getServiceProvider().getService(ScanService.class)
                                .requestScanAsync(filesToScan,
                                        scanType.getScanTier(),
                                        RefreshResultsRequest.Trigger.UserRequested,
                                        scanType.getToolType())
                )
                .thenAsync(refreshResultsResponse -> {
                    // A null response and any result other than Success are both treated as a
                    // failed start.
                    boolean failed = false;
                    if (refreshResultsResponse == null) {
                        logger.warn(
                                MessageFormat.format("Response to request for scan of type {0} was null.", scanType));
                        failed = true;
                    } else if (refreshResultsResponse.getResult() != RefreshResultsResponse.Result.Success) {
                        logger.warn(MessageFormat.format(
                                "Failed to start scan of type {0}. Result: {1}. Description: {2}.",
                                scanType,
                                refreshResultsResponse.getResult(),
                                refreshResultsResponse.getDescription()));
                        failed = true;
                    }

                    if (failed) {
                        // Default error title/message
                        String title = Messages.getMessage("ManualScanErrorGenericTitle");
                        String message = MessageFormat.format(
                                Messages.getMessage("ManualScanErrorGenericMessage"),
                                scanType.getDisplayText());

                        // Example: error code scan.config.no.files uses the no-file-open title and
                        // message, replaces the path with a placeholder and hides remediation. Any
                        // other non-null response keeps the generic title but adds its
                        // description, and a null response keeps the generic title and message
                        // with remediation shown.
                        boolean shouldShowRemediation = true;
                        if (refreshResultsResponse != null) {
                            // No file open
                            if ("scan.config.no.files".equals(refreshResultsResponse.getErrorCode())) {
                                title = Messages.getMessage("ManualScanErrorNoFileOpenTitle");
                                message = MessageFormat.format(
                                        Messages.getMessage("ManualScanErrorNoFileOpenMessage"),
                                        scanType.getDisplayText());

                                filePath.set(Messages.getMessage("ManualScanErrorNoFileOpenFilePath"));
                                shouldShowRemediation = false;
                            } else {
                                // Other error
                                message = MessageFormat.format(
                                        Messages.getMessage("ManualScanErrorGenericMessageWithErrorMessage"),
                                        scanType.getDisplayText(),
                                        refreshResultsResponse.getDescription());
                            }
                        }

                        // The failure path returns handleScanRequestFailed's future, which ends
                        // cancelled, and skips the success log below.
                        return handleScanRequestFailed(scanType.getToolType(), shouldShowRemediation, filePath.get(), title, message);
                    }

                    logger.info(MessageFormat.format(
                            "Received response for scan request of type {0}. Result: {1}. Description: {2}.",
                            scanType,
                            refreshResultsResponse.getResult(),
                            refreshResultsResponse.getDescription()));
                    // A successful start is only logged; this chain makes no view change for it.
                    return Futures.immediateFuture(null);
                });
    }

    /**
     * Reports a scan that could not start as a completed, failed scan, so the view, the popover
     * and the timer handle it like any other finished result.
     */
    private <T> ListenableFuture<T> handleScanRequestFailed(LicensedToolsConfig.Type toolType,
            boolean showRemediationOptions,
            String filePath,
            String title,
            String message) {
        return Threading.runOnMainThreadAsync((AsyncFunction<Void, T>) unused -> {
            getView().ifPresent(view -> {
                Instant instant = Instant.now();
                // The entry is built from the controller protobuf with state Complete, result
                // Failed, the tool type, the file path and the current time as a Timestamp. It
                // therefore passes the Complete check in updateManualScanStatus and reaches the
                // Failed branch, and its error notification supplies the title and message the
                // popover later shows.
                FileScanInfo fileScanInfo = new FileScanInfo(
                        com.solnotix.controller.services.analysis.FileScanInfo.newBuilder()
                                .setCurrentState(ScanState.newBuilder().setState(ScanState.State.Complete))
                                .setLastResult(com.solnotix.controller.services.analysis.FileScanInfo.Result.Failed)
                                .setTool(LicensedToolsConfig.newBuilder().setType(toolType))
                                .setFilePath(filePath)
                                .setAnalysisTime(Timestamp.newBuilder()
                                        .setSeconds(instant.getEpochSecond())
                                        .setNanos(instant.getNano()))
                                .setNotificationMessage(NotificationMessageUtils.newDefaultErrorNotificationMessage(title,
                                        message,
                                        Message.Severity.Error,
                                        showRemediationOptions,
                                        true))
                                .build());

                final IssueCoordinator issueCoordinator =
                        getServiceProvider().getService(IssueCoordinator.class);
                // Deny manual-mode issue reloads for this tab with the errored-scan reason; only
                // showOldIssues in this class sets ALLOW again.
                issueCoordinator.setAllowManualModeIssueReload(IssueCoordinator.IssueReloadState.DENY_LAST_SCAN_ERRORED, getTab());
                updateManualScanStatus(fileScanInfo);
                hideIssuesTableForErroredScanAsync(true);
            });
            // Returned whether or not a view exists, so any step chained after the failure in
            // runScan sees a cancelled future.
            return Futures.immediateCancelledFuture();
        });
    }

    private void cancelScan(String jobIdToCancel) {
        // Nothing is sent to the controller for a missing job id.
        if (jobIdToCancel == null || jobIdToCancel.isEmpty()) {
            logger.warn("User attempted to cancel scan with null or empty jobID. This should not be possible and is a bug.");
            return;
        }

        logger.warn("User cancelled scan with job ID " + jobIdToCancel);
        // If the controller client has no analysis service, no cancel request is sent. Otherwise
        // the request carries just this one job id, and its future is not awaited.
        getServiceProvider()
                .getService(ControllerClientService.class)
                .getAnalysisService()
                .ifPresent(analysisService ->
                        analysisService.cancelJobsAsync(CancelRequest
                                .newBuilder()
                                .addJobs(jobIdToCancel)
                                .build())
                );
    }

    /**
     * Builds and shows the scan details popover. While a scan runs, it asks ScansCoordinator for
     * the live scan list; otherwise it uses lastScanInfo and scanName from the last finished scan.
     */
    private void showScanDetailsPopover() {
        if (isRunning) {
            Fluent.begin(getServiceProvider().getService(ScansCoordinator.class).getScanInfoAsync())
                    .thenAsync(scanInfoResponse -> {
                        // A null response, or one that reports an error, shows no popover.
                        if (scanInfoResponse != null && !scanInfoResponse.hasError()) {
                            List<com.solnotix.controller.services.analysis.FileScanInfo> scanInfoList = scanInfoResponse.getScanInfoList();
                            // Use the last scan that has not completed yet
                            com.solnotix.controller.services.analysis.FileScanInfo matchingScanInfo = Iterables.getLast(scanInfoList.stream().filter(scanInfo -> {
                                com.solnotix.controller.services.analysis.FileScanInfo.State state = scanInfo.getState();
                                return com.solnotix.controller.services.analysis.FileScanInfo.State.Complete != state;
                            }).collect(Collectors.toList()), null);

                            // An entry without scan log info also shows no popover.
                            if (matchingScanInfo != null && matchingScanInfo.hasScanLogInfo()) {
                                FileScanInfo fileScanInfo = new FileScanInfo(matchingScanInfo);
                                final ScanType scanType;
                                // This branch checks Coverity before Sigma, and any other tool
                                // falls back to Black Duck.
                                if (fileScanInfo.isCoverityScan()) {
                                    scanType = ScanType.COVERITY;
                                } else if (fileScanInfo.isSigmaScan()) {
                                    scanType = ScanType.SIGMA;
                                } else {
                                    scanType = ScanType.BLACK_DUCK;
                                }

                                ScanResult scanResult = new FileScanInfoResultToScanResultConverter().convert(fileScanInfo.getLastResult());
                                // Running popovers use the scan.inProgress message id with the
                                // tool's user-facing name.
                                NotificationMessage notificationMessage = NotificationMessageUtils.newScanDetailsMessage("scan.inProgress", new ScanTypeToUserStringConverter().convert(scanType));

                                getView().ifPresent(view -> Threading.runOnMainThreadAsync(unused -> {
                                    // Stored in the field so overrideScanDetailsPopoverIfPresent
                                    // can later recognise and rebuild this popover; the cast below
                                    // requires the factory to return a
                                    // ScanDetailsPopoverPresenter.
                                    currentPopoverPresenter = getServiceProvider()
                                            .getService(UiComponentFactory.class)
                                            .buildScanDetailsPopover(view,
                                                    notificationMessage,
                                                    scanType,
                                                    com.solnotix.core.models.scan.ScanState.RUNNING,
                                                    scanResult,
                                                    this::showOldIssues,
                                                    null);

                                    ScanDetailsPopoverPresenter scanDetailsPopoverPresenter = (ScanDetailsPopoverPresenter) currentPopoverPresenter;
                                    scanDetailsPopoverPresenter.updateScanDetailsPopover(
                                            scanType,
                                            com.solnotix.core.models.scan.ScanState.RUNNING,
                                            scanResult,
                                            notificationMessage,
                                            fileScanInfo);

                                    getServiceProvider()
                                            .getService(UiComponentFactory.class)
                                            .showScanDetailsPopover(view, scanDetailsPopoverPresenter);

                                    return null;
                                }));
                            }
                        }

                        // Completes with null whether or not a popover was shown, because the
                        // popover work is posted to the main thread separately.
                        return MoreFutures.immediateNull();
                    });
        } else {
            com.solnotix.controller.services.analysis.FileScanInfo.Result result = null;
            if (lastScanInfo != null) {
                result = lastScanInfo.getLastResult();
            }

            // With no recorded scan, or a scan without a result, there is nothing to show, so the
            // click is ignored.
            if (result == null) {
                return;
            }

            final ScanType scanType;
            if (lastScanInfo.isCoverityScan()) {
                scanType = ScanType.COVERITY;
            } else if (lastScanInfo.isSigmaScan()) {
                scanType = ScanType.SIGMA;
            } else {
                scanType = ScanType.BLACK_DUCK;
            }

            final ScanResult scanResult = new FileScanInfoResultToScanResultConverter().convert(result);
            final String notificationMessageId = NotificationMessageUtils.getNotificationMessageIDForScanResult(scanResult);
            final NotificationMessage notificationMessage;
            final String filePath;
            // Failed scans show the stored error notification and file path, which covers the
            // entries built by handleScanRequestFailed; other results get a generic message for
            // their result id, named with scanName.
            if (scanResult == ScanResult.FAILED) {
                notificationMessage = new NotificationMessage(lastScanInfo.getNotificationMessage());
                filePath = lastScanInfo.getFilePath();
            } else {
                notificationMessage = NotificationMessageUtils.newScanDetailsMessage(notificationMessageId, scanName.get());
                filePath = null;
            }

            // isRunning is read again when the main-thread task runs, so a scan that started in
            // between switches the popover to the running state without file details.
            getView().ifPresent(view -> Threading.runOnMainThreadAsync(unused -> {
                currentPopoverPresenter = getServiceProvider()
                        .getService(UiComponentFactory.class)
                        .buildScanDetailsPopover(view,
                                notificationMessage,
                                scanType,
                                isRunning ? com.solnotix.core.models.scan.ScanState.RUNNING : null,
                                scanResult,
                                this::showOldIssues,
                                filePath);

                ScanDetailsPopoverPresenter scanDetailsPopoverPresenter = (ScanDetailsPopoverPresenter) currentPopoverPresenter;
                if (isRunning) {
                    scanDetailsPopoverPresenter.updateScanDetailsPopover(
                            scanType,
                            com.solnotix.core.models.scan.ScanState.RUNNING,
                            scanResult,
                            notificationMessage,
                            null);
                } else {
                    scanDetailsPopoverPresenter.updateScanDetailsPopover(
                            scanType,
                            com.solnotix.core.models.scan.ScanState.COMPLETE,
                            scanResult,
                            notificationMessage,
                            lastScanInfo);
                }

                getServiceProvider().getService(UiComponentFactory.class).showScanDetailsPopover(view, scanDetailsPopoverPresenter);
                return null;
            }));
        }
    }

    /**
     * The test environment switch turns the refresh timer off entirely.
     */
    private void startLastScanTimerIfNecessary() {
        if (EnvironmentUtils.SOLNOTIX_DESKTOP_TEST_SKIP_FULL_SCAN_TIMER.isEnabled()) {
            return;
        }

        // The timer needs to be created only once
        if (lastScanUpdateTimer == null) {
            lastScanUpdateTimer = getServiceProvider().getService(TimerProvider.class).createTimer();

            // Periodically refresh the fuzzy last scan time.
            lastScanUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateLastScanTime();
                }
            }, 30L, 60L * 1000L);
        }
    }

    /**
     * Skipped until a first scan info exists. The elapsed text is recomputed from the stored
     * analysis time delta on each run, so the label ages without any new scan report.
     */
    private void updateLastScanTime() {
        if (lastScanInfo != null) {
            getView().ifPresent(view -> {
                Threading.runOnMainThreadAsync(unused -> {
                    view.updateLastScanFuzzyTime(
                            ViewUtils.getElapsedTimeUntilNow(lastScanInfo.getCurrentAnalysisTimeDelta()));
                    return null;
                });
            });
        }
    }
}
