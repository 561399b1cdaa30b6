/*
 * Sends scan requests for a set of resources to the controller's analysis service and returns its
 * response. The synchronous requestScan first clears the issues view for the tool's tab and blocks
 * manual issue reloads for it. Both requestScan and requestScanForConfig then observe the current
 * analysis context, build a request with each resource's absolute path and the context reference,
 * and record the tool type and tier as the last requested ones. They then call refreshResults, and
 * if it fails with the "context.sync.required" error code they sync the analysis context and send
 * the same request once more. The async variants run this work on a background thread, and
 * requestScanAsync does so only for user-requested triggers.
 */
package com.solnotix.core.scan;

import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.PathOrContent;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Tier;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Trigger;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.controller.services.analysis.SyncAnalysisContextRequest;
import com.solnotix.core.controller.AnalysisService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.view.AbstractIssuesScanViewPresenter;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * {@link ScanService} implementation
 */
public class ScanServiceImpl extends ProviderBase implements ScanService, PlugInStateProvider {

  private static final CSLogger logger = Logger.getLogger(ScanServiceImpl.class.getName());

  /**
   * Set by both request paths just before refreshResults and read by getLastRequestedScanToolType;
   * it stays Unknown until the first request that reaches an analysis service. The async methods
   * run the request paths on background threads, so the value is held in an AtomicReference.
   */
  private final AtomicReference<Type> lastRequestedScanToolType = new AtomicReference<>(Type.Unknown);

  /**
   * Tier counterpart of lastRequestedScanToolType, updated at the same point in each request path;
   * it starts as UnknownTier.
   */
  private final AtomicReference<Tier> lastRequestedScanTier = new AtomicReference<>(Tier.UnknownTier);

  /**
   * Construct a new {@link ScanServiceImpl}.
   *
   * @param serviceProvider the {@link ServiceProvider} from which to obtain services
   */
  public ScanServiceImpl(@NotNull ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public RefreshResultsResponse requestScan(@NotNull ImmutableSet<Resource> resources, @NotNull Tier tier,
                                            @NotNull Trigger trigger, @NotNull Type toolType) {
    // When the client service offers no analysis service, an empty default response is returned
    // before anything else happens, so the view, issues, reload state and last-requested values
    // are left untouched.
    AnalysisService analysisService = getServiceProvider().getService(ControllerClientService.class)
                                                          .getAnalysisService()
                                                          .orElse(null);
    if (analysisService == null) {
      return RefreshResultsResponse.getDefaultInstance();
    }
    // The tool type picks a domain, the domain picks the issues tab, and the tab picks the
    // presenter; the cast requires that presenter to be an AbstractIssuesScanViewPresenter.
    Domain domain = Domain.fromToolType(toolType);
    SolnoTixIssuesTab tab = ConversionUtils.domainToTab(domain);
    IssuesPresenterProvider presenterProvider = getServiceProvider().getService(IssuesPresenterProvider.class);
    AbstractIssuesScanViewPresenter issuesViewPresenter =
        (AbstractIssuesScanViewPresenter)presenterProvider.getIssuesViewPresenterForTab(tab);
    // The scan is refused with a Failed response whose description names the view; the
    // CODE_ANALYSIS tab uses the SAST view title and every other tab uses the SCA title.
    if (issuesViewPresenter == null) {
      // If we try to run a scan type where the view isn't open it means the presenter will be null
      String viewNameForToolType = (tab == SolnoTixIssuesTab.CODE_ANALYSIS) ?
          Messages.getMessage("SASTIssuesViewTitle_NoCount") : Messages.getMessage("SCAIssueViewTitle_NoCount");
      logger.error(MessageFormat.format(
          "Cannot initiate a {0} scan because the presenter for the {1} view was null. "
              + "This probably means that the corresponding view has not been opened yet.", toolType, viewNameForToolType));
      return RefreshResultsResponse.newBuilder()
                                   .setResult(RefreshResultsResponse.Result.Failed)
                                   .setDescription(MessageFormat.format("Could not start a {0} scan. "
                                                                            + "You likely need to open the {1} view first.", toolType,
                                                                        viewNameForToolType))
                                   .build();
    }
    IssueCoordinator issueCoordinator = getServiceProvider().getService(IssueCoordinator.class);

    // Hide existing issues and trigger a reload of the issues view when answers come back
    issuesViewPresenter.hideIssueTableForRunningScanAsync(toolType, tier == Tier.Fast);
    // Hiding the table (flagged as fast when the tier is Fast) and clearing the tab's issues both
    // happen before the request is sent, so the tab shows no stale issues while the scan runs.
    issueCoordinator.setIssuesAsync(new ArrayList<>(), tab); // set an empty list of issues for the tab

    logger.debug(MessageFormat.format("Preventing manual scan issue reload for domain {0} because a manual scan for "
                                          + "that domain is running: {1}.", domain, IssueCoordinator.IssueReloadState.DENY_SCAN_RUNNING));
    // Manual-mode issue reloads for this tab are denied with DENY_SCAN_RUNNING, the same state
    // logged just above.
    issueCoordinator.setAllowManualModeIssueReload(IssueCoordinator.IssueReloadState.DENY_SCAN_RUNNING, tab);

    // Ensure the context used for scan reporting is pointing to the current state of the file
    getServiceProvider().getService(AnalysisContextObservationService.class).observeCurrentContext();

    // Each request names exactly one tool, and files are sent by path rather than content.
    RefreshResultsRequest.Builder scanRequestBuilder = RefreshResultsRequest.newBuilder()
                                                                            .setTier(tier)
                                                                            .setTriggerAction(trigger)
                                                                            .addTools(toolType);
    // Collects the same paths for the log lines, e.g. resources /a/x.java and /a/y.java give
    // "/a/x.java, /a/y.java"; an empty set gives an empty string and a request with no files.
    StringJoiner joiner = new StringJoiner(", ");
    for (Resource resource : resources) {
      String absolutePath = resource.getAbsolutePath();
      PathOrContent file = PathOrContent.newBuilder()
                                        .setPath(absolutePath)
                                        .build();
      scanRequestBuilder.addFiles(file);
      joiner.add(absolutePath);
    }
    // The context reference is read after observeCurrentContext so it matches the context just
    // observed.
    scanRequestBuilder.setContextRef(getServiceProvider().getService(AnalysisContextService.class)
                                                         .getContextRef());
    RefreshResultsRequest scanRequest = scanRequestBuilder.build();
    String filePaths = joiner.toString();
    logger.info("Initiating async analysis for resources: " + filePaths);

    // Recorded before the request is sent, so a request that later fails still becomes the last
    // requested one.
    lastRequestedScanToolType.set(toolType);
    lastRequestedScanTier.set(tier);

    // Blocking call on the current thread; requestScanAsync moves the whole method to a background
    // thread.
    RefreshResultsResponse response = analysisService.refreshResults(scanRequest);
    logResponse(response);

    // The context.sync.required error tells us that we should call syncAnalysisContext and then
    // replay the above refreshResults call.
    if (response.getResult() == RefreshResultsResponse.Result.Failed
        && "context.sync.required".equals(response.getErrorCode())) {
      // The retry happens at most once: after the sync, the second response is returned whatever
      // its result or error code.
      AnalysisContext analysisContext = getServiceProvider().getService(AnalysisContextService.class)
                                                            .getAnalysisContext();
      SyncAnalysisContextRequest request = SyncAnalysisContextRequest.newBuilder()
                                                                     .setContext(analysisContext)
                                                                     .build();
      analysisService.syncAnalysisContext(request);
      logger.info("Repeating async analysis after sync for resources: " + filePaths);
      response = analysisService.refreshResults(scanRequest);
      logResponse(response);
    }
    return response;
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public ListenableFuture<RefreshResultsResponse> requestScanAsync(@NotNull ImmutableSet<Resource> resources,
                                                                   @NotNull Tier tier,
                                                                   @NotNull Trigger trigger,
                                                                   @NotNull Type toolType) {
    // Any trigger other than UserRequested yields a future completed with null, not a response
    // object, and neither the view nor the last-requested values change.
    if (checkScanAllowed(trigger)) {
      // requestScan runs to completion on the background thread and its response is wrapped in an
      // already completed future, which becomes the result of the returned future.
      return Threading.runOnBackgroundThreadAsync((AsyncFunction<Void, RefreshResultsResponse>) (unused) ->
                                                      Futures.immediateFuture(
                                                          requestScan(resources, tier, trigger, toolType)));
    }
    return MoreFutures.immediateNull();
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public Type getLastRequestedScanToolType() {
    // Returns the tool type of the most recent request from either request path, or Unknown if
    // none has been sent.
    return lastRequestedScanToolType.get();
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public Tier getLastRequestedScanTier() {
    // Returns the tier of the most recent request from either request path, or UnknownTier if none
    // has been sent.
    return lastRequestedScanTier.get();
  }

  /** {@inheritDoc} */
  @NotNull
  @Override
  public ListenableFuture<RefreshResultsResponse> requestScanForConfigAsync(@NotNull String scanConfigId,
                                                                            @NotNull ImmutableSet<Resource> resources,
                                                                            @NotNull Tier tier,
                                                                            @NotNull Trigger trigger,
                                                                            @NotNull Type toolType) {
    // Unlike requestScanAsync, this path has no trigger check, so every trigger value leads to a
    // request.
    return Threading.runOnBackgroundThreadAsync((AsyncFunction<Void, RefreshResultsResponse>) (unused) ->
                                                    Futures.immediateFuture(requestScanForConfig(scanConfigId, resources, tier, trigger, toolType)));
  }

  /**
   * Mirrors requestScan but adds the scan config ID and skips the presenter lookup, table hiding,
   * issue clearing and reload lock, so it needs no open issues view.
   */
  private RefreshResultsResponse requestScanForConfig(String scanConfigId,
                                                      ImmutableSet<Resource> resources,
                                                      Tier tier,
                                                      Trigger trigger,
                                                      Type toolType) {
    AnalysisService analysisService = getServiceProvider().getService(ControllerClientService.class)
                                                          .getAnalysisService()
                                                          .orElse(null);
    if (analysisService == null) {
      return RefreshResultsResponse.getDefaultInstance();
    }

    // Ensure the context used for scan reporting is pointing to the current state of the file
    getServiceProvider().getService(AnalysisContextObservationService.class).observeCurrentContext();

    RefreshResultsRequest.Builder scanRequestBuilder = RefreshResultsRequest.newBuilder()
                                                                            .setTier(tier)
                                                                            .setTriggerAction(trigger)
                                                                            .setScanConfigId(scanConfigId)
                                                                            .addTools(toolType);
    StringJoiner joiner = new StringJoiner(", ");
    for (Resource resource : resources) {
      String absolutePath = resource.getAbsolutePath();
      PathOrContent file = PathOrContent.newBuilder()
                                        .setPath(absolutePath)
                                        .build();
      scanRequestBuilder.addFiles(file);
      joiner.add(absolutePath);
    }
    scanRequestBuilder.setContextRef(getServiceProvider().getService(AnalysisContextService.class)
                                                         .getContextRef());
    RefreshResultsRequest scanRequest = scanRequestBuilder.build();
    String filePaths = joiner.toString();
    logger.info("Initiating async analysis for resources: " + filePaths);

    lastRequestedScanToolType.set(toolType);
    lastRequestedScanTier.set(tier);

    // Same single-retry flow as requestScan: a Failed response with "context.sync.required"
    // triggers one context sync and one resend.
    RefreshResultsResponse response = analysisService.refreshResults(scanRequest);
    logResponse(response);

    // The context.sync.required error tells us that we should call syncAnalysisContext and then
    // replay the above refreshResults call.
    if (response.getResult() == RefreshResultsResponse.Result.Failed
        && "context.sync.required".equals(response.getErrorCode())) {
      AnalysisContext analysisContext = getServiceProvider().getService(AnalysisContextService.class)
                                                            .getAnalysisContext();
      SyncAnalysisContextRequest request = SyncAnalysisContextRequest.newBuilder()
                                                                     .setContext(analysisContext)
                                                                     .build();
      analysisService.syncAnalysisContext(request);
      logger.info("Repeating async analysis after sync for resources: " + filePaths);
      response = analysisService.refreshResults(scanRequest);
      logResponse(response);
    }
    return response;
  }

  /**
   * Called after every refreshResults call, so a retried scan logs two result and error code
   * lines.
   */
  private void logResponse(RefreshResultsResponse response) {
    logger.debug(MessageFormat.format("RefreshResultsResponse:\tResult: {0}\t| Error Code: {1}",
                                      response.getResult(), response.getErrorCode()));
  }

  /**
   * Returns true only for UserRequested; requestScanAsync uses this to drop every other trigger.
   */
  private boolean checkScanAllowed(Trigger trigger) {
    if (trigger == Trigger.UserRequested) {
      return true;
    }

    // Only user-requested scans are allowed
    return false;
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public ListenableFuture<Void> resetAsync() {
    // Nothing to reset
    return MoreFutures.immediateNull();
  }
}
