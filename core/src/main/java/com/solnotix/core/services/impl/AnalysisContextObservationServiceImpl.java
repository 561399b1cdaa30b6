/*
 * Keeps a results stream and an event-notification stream open to the controller's analysis
 * service for the current analysis context. Each stream is handled by its own cancellable
 * observer, stored in a concurrent map keyed by context id. After startup, observeCurrentContext
 * opens whichever stream the context lacks, sends a useBdSaasForContext request, and asks for a
 * dry-run tool setup. Result notifications become scan state events, scan coordinator updates and
 * issue reloads; messages drive certificate dialogs, progress indicators, alerts and license
 * events. Each observer removes its own map entry when its stream ends, and stopObserving cancels
 * and clears every remaining entry.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.analysis.MonitorEventNotificationRequest;
import com.solnotix.controller.services.analysis.MonitorResultsNotification;
import com.solnotix.controller.services.analysis.MonitorResultsRequest;
import com.solnotix.controller.services.analysis.RefreshStatus;
import com.solnotix.controller.services.config.UseBdSaasForContextRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.core.controller.AnalysisService;
import com.solnotix.core.controller.CancellingStreamObserver;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.converters.scan.RefreshStatusToScanResultConverter;
import com.solnotix.core.models.converters.scan.ScanModeConverter;
import com.solnotix.core.models.converters.scan.ScanStateConverter;
import com.solnotix.core.models.converters.scan.ScanTypeConverter;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.view.ErrorStateEnum;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.scan.view.AbstractIssuesScanViewPresenter;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.CertificateDialogStateService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ProgressNotificationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ToolSetupEventService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.FeatureFlag;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

import vendor.io.grpc.Status;
import vendor.io.grpc.StatusRuntimeException;

/**
 * Gets every collaborator through getServiceProvider() at the time of use, so it holds no service
 * references, only the two observer maps.
 */
public class AnalysisContextObservationServiceImpl extends ProviderBase implements AnalysisContextObservationService,
    PlugInStateProvider {
    private static final CSLogger logger = Logger.getLogger(AnalysisContextObservationServiceImpl.class.getName());

    /**
     * Results-stream observers by context id; an entry's presence is what observeCurrentContext
     * and isCurrentContextObserved treat as "observed", and entries are removed both by the
     * observers' own callbacks and by stopObserving.
     */
    private final Map<AnalysisContext.Id, CancellingStreamObserver<MonitorResultsNotification>> observers =
        new ConcurrentHashMap<>();

    /**
     * Event-notification observers by context id, kept apart from the results map so either stream
     * can be reopened without touching the other.
     */
    private final Map<AnalysisContext.Id, CancellingStreamObserver<NotificationMessage>> messageObservers =
        new ConcurrentHashMap<>();

    /**
     * No stream is opened here; the first observeCurrentContext call happens only when
     * StartupService invokes the subscribed initialize listener.
     */
    public AnalysisContextObservationServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        StartupService startupService = serviceProvider.getService(StartupService.class);
        startupService.subscribeStartupListener(this::initialize);
    }

    private void initialize() {
        observeCurrentContext();
    }

    @Override
    public synchronized void observeCurrentContext() {
        AnalysisContextService contextService = getServiceProvider().getService(AnalysisContextService.class);
        AnalysisContext context = contextService.getAnalysisContext();
        AnalysisContext.Id contextId = context.getRef().getId();

        // If only one of the two streams exists, the method continues, reopens just the missing
        // one, and repeats the BdSaas and tool setup requests.
        boolean resultsObserved = observers.containsKey(contextId);
        boolean messagesObserved = messageObservers.containsKey(contextId);
        if (resultsObserved && messagesObserved) {
            return;
        }

        // Runs before the analysis service check, so the context is registered with the
        // configuration service even when no stream can be opened.
        addContextToBdSaas();

        AnalysisService analysisService = getServiceProvider()
            .getService(ControllerClientService.class)
            .getAnalysisService()
            .orElse(null);

        // Nothing is added to either map on this path, so a later call will try again.
        if (analysisService == null) {
            logger.error(MessageFormat.format(
                "Cannot observe {0} - AnalysisService is unavailable",
                contextId.getValue()
            ));
            return;
        }

        if (!resultsObserved) {
            CancellingStreamObserver<MonitorResultsNotification> observer = getMonitorResultsNotificationStreamObserver(contextId);
            // The entry is stored before the stream starts, so an immediate error or completion
            // finds it and removes it through remove(contextId, this) instead of leaving a stale
            // entry behind.
            observers.put(contextId, observer);
            MonitorResultsRequest request =
                MonitorResultsRequest.newBuilder()
                    .setContextId(contextId)
                    .build();
            analysisService.monitorResults(request, observer);
        }

        if (!messagesObserved) {
            CancellingStreamObserver<NotificationMessage> messageObserver =
                getNotificationMessageStreamObserver(contextId);
            messageObservers.put(contextId, messageObserver);
            analysisService.monitorEventNotifications(MonitorEventNotificationRequest.newBuilder()
                .setContextId(contextId).build(), messageObserver);
        }

        // Reached whenever at least one stream was opened in this call.
        setupTools(context);
    }

    @NotNull
    protected CancellingStreamObserver<NotificationMessage> getNotificationMessageStreamObserver(
        AnalysisContext.Id contextId
    ) {
        // Each observer captures contextId, so it can only ever remove the map entry for its own
        // context.
        return new CancellingStreamObserver<NotificationMessage>() {
            // Read on every Debug or Trace message, so toggling the flag takes effect without
            // recreating the observer.
            @Deprecated
            private final FeatureFlag SOLNOTIX_DESKTOP_SHOW_DEBUG_MESSAGES = new FeatureFlag("SOLNOTIX_DESKTOP_SHOW_DEBUG_MESSAGES");

            @Override
            public void onNext(com.solnotix.controller.NotificationMessage notificationMessage) {
                // Wraps the controller's message in the core model, which provides the state
                // checks and display text used below.
                com.solnotix.core.models.messages.NotificationMessage message =
                    new com.solnotix.core.models.messages.NotificationMessage(notificationMessage);

                ProgressNotificationService notificationService =
                    getServiceProvider().getService(ProgressNotificationService.class);

                // Certificate messages are handled only here; the return means they never reach
                // progress indicators or alerts.
                if (message.isUntrustedCertificateMessage()) {
                    CertificateDialogStateService certificateDialogStateService =
                        getServiceProvider().getService(CertificateDialogStateService.class);
                    // trySetOpenDialog is keyed by the certificate's PEM text, so repeated
                    // messages about the same certificate open at most one dialog until its close
                    // callback calls setClosedDialog with the same text.
                    if (certificateDialogStateService.trySetOpenDialog(message.getCertificatePEMFormat())) {
                        // The dialog is shown on the main thread, and the stream callback returns
                        // without waiting for it.
                        Fluent.beginOnMainThread().thenAsync((v) -> {
                            getServiceProvider()
                                .getService(DialogService.class)
                                .showUntrustedCertificateMessageDialog(message, () -> {
                                    certificateDialogStateService.setClosedDialog(message.getCertificatePEMFormat());
                                });
                            return Futures.immediateVoidFuture();
                        });
                    }
                    return;
                }

                // Setup messages drive a progress indicator whose job id joins the message id and
                // the tool name with no separator; for example, id 12 and tool "lint" give
                // "12lint".
                if (message.isSetupMessage()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(message.getId());
                    sb.append(message.getToolName());
                    String jobId = sb.toString();

                    // A complete state stops the indicator; otherwise an indicator that is already
                    // registered gets its text updated rather than a second one being started.
                    if (message.isCompleteState()) {
                        notificationService.stopProgressIndicator(jobId);
                    } else if (message.showProgressIndicatorForState()) {
                        boolean registered = notificationService.isProgressIndicatorRegistered(jobId);

                        String messageToDisplay = message.getMessageForState();
                        if (registered) {
                            notificationService.updateProgressIndicatorMessage(jobId, messageToDisplay);
                        } else {
                            notificationService.startProgressIndicator(jobId, messageToDisplay, false);
                        }
                    }
                }
                // Setup messages also reach this switch, so they can produce both a progress
                // indicator and an alert.
                switch (notificationMessage.getSeverity()) {
                    case Debug:
                    case Trace:
                        // With the flag off, Debug and Trace messages stop here; with it on,
                        // control falls through into default and they are treated like any other
                        // severity.
                        if (!SOLNOTIX_DESKTOP_SHOW_DEBUG_MESSAGES.isEnabled()) {
                            break;
                        } // If SOLNOTIX_DESKTOP_SHOW_DEBUG_MESSAGES is enabled, we will default to add it to the bubbles:
                    // Every severity except unflagged Debug or Trace reaches these steps: the
                    // alert is added or updated, tool setup handling runs, and license messages
                    // raise an event.
                    default:
                        getServiceProvider()
                            .getService(NotificationsCoordinator.class)
                            .addOrUpdateAlert(message);

                        getServiceProvider().getService(ToolSetupEventService.class).handleControllerMessage(message);
                        if (message.isStandardEditionLicenseStateMessage()) {
                            // The listeners are told the event comes from a controller license
                            // message through the CONTROLLER_LICENSE_MESSAGE filter.
                            getServiceProvider().getService(PluginEventService.class)
                                .notifyPluginEventListenersAsync(
                                new LicenseStateEvent(),
                                EnumSet.of(LicenseStateEventFilter.CONTROLLER_LICENSE_MESSAGE)
                            );
                        }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Only a cancellation without a cause is logged as informational; other status
                // errors are logged as warnings, and non-status throwables are not logged at all.
                if (throwable instanceof StatusRuntimeException) {
                    StatusRuntimeException e = (StatusRuntimeException) throwable;
                    if (e.getCause() == null && e.getStatus().getCode() == Status.Code.CANCELLED) {
                        logger.info("Event Notification monitoring was cancelled");
                    } else {
                        logger.warn("Exception occurred while processing Event notification", throwable);
                    }
                }
                // Errors end observation the same way as normal completion, freeing the map slot
                // so the next observeCurrentContext can reopen this stream.
                this.onCompleted();
            }

            @Override
            public void onCompleted() {
                // Removes only this observer's own entry, so streams of other contexts stay registered.
                messageObservers.remove(contextId, this);
            }
        };
    }

    @NotNull
    protected CancellingStreamObserver<MonitorResultsNotification> getMonitorResultsNotificationStreamObserver(
        AnalysisContext.Id contextId) {
        // Processes each refresh status in this order: raise a scan state event, update the scan
        // coordinators, record whether issues may be reloaded, then reload issues after a success.
        return new CancellingStreamObserver<MonitorResultsNotification>() {
            @Override
            public void onNext(MonitorResultsNotification monitorResultsNotification) {
                RefreshStatus notificationStatus = monitorResultsNotification.getStatus();

                RefreshStatus.Status status = notificationStatus.getStatus();
                RefreshStatus.Reason reason = notificationStatus.getReason();
                String description = notificationStatus.getDescription();
                String jobId = notificationStatus.getJobId();
                LicensedToolsConfig.Type toolType = notificationStatus.getToolType();
                ScanConfig.ScanType.Type scanType = notificationStatus.getScanType().getType();
                FileScanInfo.Source scanSource = notificationStatus.getScanSource();

                logger.info(
                    MessageFormat.format(
                        "Received result notification: Job: {0}\t" +
                        "| Status: {1}\t" +
                        "| Scan type: {2}\t" +
                        "| Tool type: {3}\t" +
                        "| Reason: {4}\t" +
                        "| Description: {5}",
                        jobId,
                        status.name(),
                        scanType.name(),
                        toolType.name(),
                        reason.name(),
                        description
                    )
                );

                ScanStateService scanStateService = getServiceProvider().getService(ScanStateService.class);
                // New converters are built for every notification; any of them may return null for
                // values it does not map.
                ScanTypeConverter scanTypeConverter = new ScanTypeConverter();

                ScanType convertedScanType = scanTypeConverter.convert(scanType);

                ScanStateConverter scanStateConverter = new ScanStateConverter();
                ScanState scanState = scanStateConverter.convert(status);

                RefreshStatusToScanResultConverter scanResultConverter = new RefreshStatusToScanResultConverter();
                ScanResult scanResult = scanResultConverter.convert(status);

                ScanModeConverter scanModeConverter = new ScanModeConverter();
                ScanModeV2 scanMode = scanModeConverter.convert(scanSource);

                // The event needs a scan type, a state and a mode, so a notification with any
                // unmapped value raises no event; scanResult may still be null.
                if (convertedScanType != null && scanState != null && scanMode != null) {
                    scanStateService.raise(
                        new ScanStateChangedEvent(
                            jobId,
                            convertedScanType,
                            scanState,
                            scanResult,
                            scanMode,
                            description,
                            true
                        )
                    );
                }

                IssuesViewStateService issuesViewStateService =
                    getServiceProvider().getService(IssuesViewStateService.class);

                Domain domain = null;
                SolnoTixIssuesTab scanTab = null;

                // An IllegalArgumentException from either conversion is treated as a notification
                // without a domain, leaving both values null.
                try {
                    domain = Domain.fromToolDomainType(notificationStatus.getDomain());
                    scanTab = ConversionUtils.domainToTab(domain);
                } catch (IllegalArgumentException ex) {
                    logger.trace("Domain must be specified in the notification");
                }

                // Every later step needs an issues tab to find a presenter, so without one the
                // notification ends after the scan state event.
                if (scanTab == null) {
                    return;
                }

                AbstractIssuesScanViewPresenter issuesViewPresenter =
                    (AbstractIssuesScanViewPresenter) getServiceProvider()
                        .getService(IssuesPresenterProvider.class)
                        .getIssuesViewPresenterForTab(scanTab);

                if (issuesViewPresenter == null) {
                    return;
                }

                ScansCoordinator scansCoordinator = getServiceProvider().getService(ScansCoordinator.class);
                IssueCoordinator issueCoordinator = getServiceProvider().getService(IssueCoordinator.class);

                // Preparing, Running and Finalizing only mark a scan as running; notifications
                // whose source is Auto skip even that.
                if (status == RefreshStatus.Status.Preparing || status == RefreshStatus.Status.Running ||
                    status == RefreshStatus.Status.Finalizing) {
                    if (domain != null && (scanSource != FileScanInfo.Source.Auto)) {
                        scansCoordinator.updateRunningScanStateAsync(domain, jobId);
                    }
                } else if (reason == RefreshStatus.Reason.RefreshResults || reason == RefreshStatus.Reason.GenerateSummaries) {
                    if (domain != null && (scanSource != FileScanInfo.Source.Auto)) {
                        scansCoordinator.updateCompleteScanStateAsync(domain);
                        scansCoordinator.reloadLastCompletedManualScanInfoAsync(domain);

                        // A successful manual scan allows manual-mode issue reloads for its tab;
                        // any other ending denies them with DENY_LAST_SCAN_ERRORED.
                        if (status == RefreshStatus.Status.Success) {
                            logger.debug(MessageFormat.format(
                                "Allowing manual scan issue reload for domain {0} because a manual scan for that " +
                                "domain succeeded: {1}.",
                                domain,
                                IssueCoordinator.IssueReloadState.ALLOW
                            ));

                            issueCoordinator.setAllowManualModeIssueReload(
                                IssueCoordinator.IssueReloadState.ALLOW,
                                scanTab
                            );
                        } else {
                            // Any status other than Cancelled counts as a failure; for example,
                            // Failed gives true and logs "failed", while Cancelled gives false and
                            // logs "was cancelled", and the flag is also passed when hiding the
                            // issues table.
                            boolean failed = (status != RefreshStatus.Status.Cancelled);

                            logger.debug(MessageFormat.format(
                                "Preventing manual scan issue reload for domain {0} because a manual " +
                                "scan for that domain {1}: {2}.",
                                domain,
                                failed ? "failed" : "was cancelled",
                                IssueCoordinator.IssueReloadState.DENY_LAST_SCAN_ERRORED
                            ));

                            issueCoordinator.setAllowManualModeIssueReload(
                                IssueCoordinator.IssueReloadState.DENY_LAST_SCAN_ERRORED,
                                scanTab
                            );

                            issuesViewPresenter.hideIssuesTableForErroredScanAsync(failed);
                        }
                    }
                }

                // Issues are reloaded only after a successful refresh, so in-progress, failed and
                // cancelled notifications end here.
                if (status != RefreshStatus.Status.Success) {
                    return;
                }

                if (domain == null) {
                    // Without a domain, every tab is reloaded in the scan mode it currently shows,
                    // and the table is shown through the presenter found above whenever a reload
                    // took place.
                    for (SolnoTixIssuesTab tab : SolnoTixIssuesTab.values()) {
                        ScanMode mode = issuesViewStateService.getScanMode(tab);
                        Fluent
                            .begin(issueCoordinator.requestReloadIssuesAsync(null, mode, tab))
                            .thenAsync((reloadOccurred) -> {
                                if (reloadOccurred) {
                                    issuesViewPresenter.showIssueTableAsync();
                                }
                                return Futures.immediateVoidFuture();
                            });
                    }
                    return;
                }

                // A notification with source Auto reloads auto-mode issues; any other source
                // reloads manual-mode issues.
                ScanMode scanModeIssueRequest = (scanSource == FileScanInfo.Source.Auto) ? ScanMode.AUTO : ScanMode.MANUAL;

                // A change in dismiss status instead reloads in whatever mode the tab currently
                // shows.
                if (reason == RefreshStatus.Reason.DismissStatusChanged) {
                    scanModeIssueRequest = issuesViewStateService.getScanMode(scanTab);
                }

                // Uses the plain then step because showing the table needs no further future,
                // unlike the per-tab loop above.
                Fluent
                    .begin(issueCoordinator.requestReloadIssuesAsync(null, scanModeIssueRequest, scanTab))
                    .then((reloadOccurred) -> {
                        if (reloadOccurred) {
                            issuesViewPresenter.showIssueTableAsync();
                        }
                    });
            }

            @Override
            public void onError(Throwable throwable) {
                // Uses the same rule as the message observer: only a cancellation without a cause
                // is logged as informational.
                if (throwable instanceof StatusRuntimeException) {
                    StatusRuntimeException e = (StatusRuntimeException) throwable;
                    if (e.getCause() == null && e.getStatus().getCode() == Status.Code.CANCELLED) {
                        logger.info("Results Notification monitoring was cancelled");
                    } else {
                        logger.warn("Exception occurred while processing result notification", throwable);
                    }
                }
                this.onCompleted();
            }

            @Override
            public void onCompleted() {
                // Runs after errors as well as after normal completion of the results stream.
                logger.info("stopping processing results notifications for " + contextId.getValue());
                // Stops every progress indicator, not only those started for this context.
                getServiceProvider().getService(ProgressNotificationService.class).stopAllProgressIndicators();
                // Removes only this observer's own entry, so a newer observer registered for the
                // same context id stays in place.
                observers.remove(contextId, this);
            }
        };
    }

    @Override
    public boolean isCurrentContextObserved() {
        // Only the results map is checked, so a context whose only remaining stream is the message
        // stream still reports false.
        AnalysisContextService contextService = getServiceProvider().getService(AnalysisContextService.class);
        AnalysisContext.Id contextId = contextService.getContextId();
        return observers.containsKey(contextId);
    }

    /**
     * Sends a dry-run setup request for the context root and id when a tool service is present;
     * nothing waits for the returned future.
     */
    private void setupTools(AnalysisContext context) {
        if (context == null) {
            return;
        }
        getServiceProvider()
            .getService(ControllerClientService.class)
            .getToolService()
            .ifPresent(service ->
                service.setupToolsAsync(
                    SetupToolRequest.newBuilder()
                        .setProjectRootPath(context.getContextRoot())
                        .setIsDryRun(true)
                        .setContextId(context.getRef().getId())
                        .build()
                )
            );
    }

    @Override
    public void stopObserving(String reason) {
        // Copies the values before cancelling, so the loop does not walk the live map while
        // observer callbacks may remove entries from it.
        for (CancellingStreamObserver<MonitorResultsNotification> observer : observers.values().toArray(new CancellingStreamObserver[0])) {
            observer.cancel(reason);
        }
        // The map is cleared after the loop, so any entry an observer did not remove itself is
        // dropped as well.
        observers.clear();

        for (CancellingStreamObserver<NotificationMessage> observer : messageObservers.values().toArray(new CancellingStreamObserver[0])) {
            observer.cancel(reason);
        }
        messageObservers.clear();
    }

    @Override
    public ArrayList<InstalledToolInfo> updateStateOfInstalledTools(AnalysisContext.Id contextId) {
        // A null id sends no request and returns an empty list.
        if (contextId == null) {
            return new ArrayList<>();
        }

        // Holds one entry per tool type; when the response lists a type twice, the later entry
        // replaces the earlier one.
        HashMap<LicensedToolsConfig.Type, InstalledToolInfo> installedTools = new HashMap<>();

        GetInstalledToolsRequest.InstalledToolsFilter installedToolsFilter =
            GetInstalledToolsRequest.InstalledToolsFilter.newBuilder()
                .setReturnActiveOnly(true)
                .build();

        GetInstalledToolsRequest installedToolsRequest = GetInstalledToolsRequest.newBuilder()
            .setContextId(contextId)
            .setFilter(installedToolsFilter)
            .build();

        // When the tool service is absent, nothing is published and the returned list is empty.
        getServiceProvider()
            .getService(ControllerClientService.class)
            .getToolService()
            .map(toolService -> toolService.getInstalledToolsAsync(installedToolsRequest))
            .ifPresent(response -> {
                try {
                    ToolStateService toolStateService =
                        getServiceProvider().getService(ToolStateService.class);

                    // get() blocks the caller until the installed-tools response arrives.
                    response.get().getInstalledToolsList().forEach(
                        installedTool -> {
                            // Only the Blackduck, Coverity and Sigma types are kept; any other
                            // returned tool is ignored.
                            if (isSupportedTool(installedTool.getFoundTool().getType())) {
                                var info = new InstalledToolInfo(
                                    installedTool.getFoundTool().getType(),
                                    installedTool.getFoundTool().getVersion(),
                                    installedTool.getSuggestedTool().getVersion(),
                                    installedTool.getFoundTool().getInstallPath(),
                                    installedTool.getActive()
                                );

                                if (installedTools.containsKey(info.getToolType())) {
                                    installedTools.replace(info.getToolType(), info);
                                } else {
                                    installedTools.put(info.getToolType(), info);
                                }
                            }
                        }
                    );
                    // The published map always holds all three types, using a default
                    // InstalledToolInfo for each type that was not found; for example, if only
                    // Coverity is found, three entries are published while the returned list holds
                    // one.
                    var allToolsInfo = new HashMap<LicensedToolsConfig.Type, InstalledToolInfo>();

                    allToolsInfo.put(
                        LicensedToolsConfig.Type.Coverity,
                        installedTools.getOrDefault(
                            LicensedToolsConfig.Type.Coverity,
                            new InstalledToolInfo(LicensedToolsConfig.Type.Coverity)
                        )
                    );
                    allToolsInfo.put(
                        LicensedToolsConfig.Type.Blackduck,
                        installedTools.getOrDefault(
                            LicensedToolsConfig.Type.Blackduck,
                            new InstalledToolInfo(LicensedToolsConfig.Type.Blackduck)
                        )
                    );
                    allToolsInfo.put(
                        LicensedToolsConfig.Type.Sigma,
                        installedTools.getOrDefault(
                            LicensedToolsConfig.Type.Sigma,
                            new InstalledToolInfo(LicensedToolsConfig.Type.Sigma)
                        )
                    );
                    toolStateService.setLocalToolsAvailable(allToolsInfo);
                } catch (UnsupportedOperationException | InterruptedException | ExecutionException e) {
                    logger.warn("Error occurred while retrieving installed tool info", e);
                    getServiceProvider().getService(StatusViewPresenterProvider.class).updateStatusView(
                        ErrorStateEnum.RestartRequired
                    );
                }
            });

        return new ArrayList<>(installedTools.values());
    }

    /**
     * Defines the three tool types that updateStateOfInstalledTools keeps and publishes.
     */
    private boolean isSupportedTool(LicensedToolsConfig.Type tool) {
        return tool == LicensedToolsConfig.Type.Blackduck
            || tool == LicensedToolsConfig.Type.Coverity
            || tool == LicensedToolsConfig.Type.Sigma;
    }

    private void addContextToBdSaas() {
        // Sends the id returned by AnalysisContextService at call time; nothing is sent when no
        // configuration service is present, and the response is not checked.
        AnalysisContextService analysisContextService = getServiceProvider().getService(AnalysisContextService.class);
        getServiceProvider().getService(ControllerClientService.class)
            .getConfigurationService()
            .ifPresent(configurationService -> configurationService
                .useBdSaasForContext(UseBdSaasForContextRequest.newBuilder()
                    .setContextId(analysisContextService.getContextId())
                    .build()));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> resetAsync() {
        // Stops every stream before returning, so the returned future is already complete.
        stopObserving("resetAsync");
        return MoreFutures.immediateNull();
    }

    /**
     * Counts only results-stream observers; message observers are counted separately.
     */
    public int getObserverCount() {
        return this.observers.size();
    }

    /**
     * Counts only event-notification observers, which are created and removed independently of the
     * results observers.
     */
    public int getMessageObserverCount() {
        return this.messageObservers.size();
    }
}
