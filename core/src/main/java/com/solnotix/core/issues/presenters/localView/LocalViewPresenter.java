package com.solnotix.core.issues.presenters.localView;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.ScanInfoResponse;
import com.solnotix.controller.v1.services.issues.StoreIssueFiltersRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.diff.models.ReferenceBranch;
import com.solnotix.core.editor.service.EditorEvent;
import com.solnotix.core.editor.service.EditorEventService;
import com.solnotix.core.editor.service.EditorEventType;
import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.services.IssuesLoader;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.models.IssueListBackgroundColor;
import com.solnotix.core.models.converters.scan.ScanModeConverter;
import com.solnotix.core.models.converters.scan.ScanTypeConverter;
import com.solnotix.core.models.converters.scan.ScanTypeToUserStringConverter;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.NoResultsMessage;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.IssuesColumnState;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.scan.view.ScanDetailsPopoverPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.local.LocalFilterViewEvent;
import com.solnotix.core.services.events.types.local.LocalFilterViewEventListener;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventListener;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.NoResultsMessageUtils;
import com.solnotix.core.utils.adapters.EmptyBiConsumer;
import com.solnotix.core.utils.adapters.EmptyRunnable;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalViewPresenter extends AbstractIssuesViewPresenter<LocalView, RemoteIssue> {
  private final IssuesLoader issuesLoader;
  private final LocalView localView;
  // The presenter for the LocalViewScanView.  This is responsible for showing interactions for the ScanMode.
  private final LocalViewScanPresenter localViewScanPresenter;
  // The presenter for the side-panel with the local filter settings.
  private final LocalViewFilterPresenter localViewFilterPresenter;
  // The local view filter view presenter that renders the detailed filter settings
  private final LocalViewFilterViewPresenter localViewFilterViewPresenter;
  private final ScanDetailsPopoverPresenter scanDetailsPopoverPresenter;
  // Triggered by the presenter when the view's title should be reset
  //     to the scan mode selection
  private Runnable onResetViewTitleRequested = new EmptyRunnable();
  private BiConsumer<Integer, Integer> onIssueCountChanged = new EmptyBiConsumer<>();

  /**
   * Set while a page request is in flight so getNextPage does not start another. It is read and
   * written only through the accessors below, under waitingForNextPageLock.
   */
  private boolean waitingForNextPage;

  private final Object waitingForNextPageLock = new Object();

  /**
   * Null until the first page request, and replaced by every later one.
   */
  private CancellationObservable cancellationObservable = null;
  // Track the loading state so we can ignore events that otherwise 
  //     would keep us from ever updating the view
  private boolean loading = false;
  /**
   * The historical scan whose type decides which scan state events are applied. Null means none is
   * remembered yet.
   */
  private ScanConfigTypeWithResult lastSelectedHistoricalScanConfigTypeWithResult = null;
  /**
   * The type of the manual scan currently running, or null when none is running.
   */
  private ScanType runningManualScanType = null;
  private String lastSelectedFile = null;
  /**
   * Written only by getSelectedHistoricalScan.
   */
  private boolean noHistoricalScansAvailable = false;
  private ScanModeV2 currentScanMode = ScanModeV2.AUTO;
  private ScanState currentState = ScanState.COMPLETE;
  private ScanType userSelectedScanType = null;
  /**
   * The last scan type for which filters were loaded; onHistoricalScanSelected compares against
   * it.
   */
  private ScanType previousHistoricalScanType = null;
  private ConfigSource source = null;

  public LocalViewPresenter(
      @NotNull ServiceProvider serviceProvider,
      @NotNull LocalView localView,
      @NotNull IssuesLoader issuesLoader,
      @NotNull LocalViewScanPresenter localViewScanPresenter,
      @NotNull LocalViewFilterPresenter localViewFilterPresenter
  ) {
    super(serviceProvider, localView, new IssuesModelImpl<>());
    this.localView = localView;
    this.localViewScanPresenter = localViewScanPresenter;
    this.localViewFilterPresenter = localViewFilterPresenter;
    localViewFilterViewPresenter =
        serviceProvider
            .getService(UiComponentFactory.class)
            .createLocalViewFilterViewComponent(localView);
    // We bind this here so that it's available right away, not just after initialization().
    this.localView.setFilterAction(() -> showFilters());
    // Store the issue loader for the local view
    this.issuesLoader = issuesLoader;
    // Build the scan details popover
    scanDetailsPopoverPresenter =
        getServiceProvider()
            .getService(UiComponentFactory.class)
            .buildScanDetailsPopover(
                localView, null, null, null, null, new EmptyRunnable(), null);;
  }

  @Override
  protected void initialize() {
    super.initialize();
    // Callbacks are registered on the main thread before the first refresh, which uses the scan
    // mode saved in the view state. The filter-event listener is added only after that refresh.
    Fluent.beginOnMainThread()
      .thenAsync(v -> {
         // Register callbacks for the remote views contained within this view.
        localViewScanPresenter.setScanModeChangedCallback(this::onScanModeChanged);
        localViewScanPresenter.setScanStartedCallback(this::onScanStarted);
        localView.setOnScanDetailsLinkClicked(this::onScanDetailsLinkClicked);
        localView.setOnReloadIssuesLinkClicked(this::refreshIssues);
        localViewFilterPresenter.setHistoricalScanSelectedCallback(this::onHistoricalScanSelected);
        localViewFilterPresenter.setErrorCallback(this::onError);
        localViewFilterPresenter.setOnScanDetailsLinkCallback(this::onScanDetailsLinkClicked);
        localViewFilterPresenter.setOnUserSearchCallback(this::refreshIssues);
        localViewFilterPresenter.setOnReferenceBranchChangedCallback(this::onReferenceBranchChanged);
        localViewFilterPresenter.setOnIssueDiffTypeChangedCallback(this::onDiffTypeSelected);
        // Setup any local components
        localView.setHasMorePagesSupplier(this::areMorePagesAvailable);
        localView.setIssueSupplier(this::getIssue);
        localView.setOnNextPageNeededAction(this::getNextPage);
        localView.setRowCountSupplier(this::getRowCount);
        // Listen to state updates
        ScanStateService scanStateService =
            getServiceProvider().getService(ScanStateService.class);
        scanStateService.subscribe(this::onScanStateChanged);
        // Listen to editor change events to setup when each new file is opened
        EditorEventService editorEventService =
            getServiceProvider().getService(EditorEventService.class);
        editorEventService.subscribe(this::onEditorEvent);
        // Register for Entitlement and ToolState changes
        PluginEventService pluginEventService =
            getServiceProvider().getService(PluginEventService.class);
        pluginEventService.addPluginEventListener(
            (EntitlementStateEventListener)
                event -> {
                  refreshIssues();
                },
            EntitlementStateEventFilter.SAST_FEATURE);
        pluginEventService.addPluginEventListener(
            (ToolStateEventListener)
                event -> {
                  refreshIssues();
                },
            Set.of(ToolStateEventFilter.SIGMA));
        // After setting all of the view listeners, reset the states
        // And refresh the issues
        IssuesViewStateService stateService = getServiceProvider().getService(IssuesViewStateService.class);
        currentScanMode = stateService.getLocalViewScanMode();
        updateScanStateAndRefreshIssues(currentScanMode);
        // Listen for filter events from the filter icon component
        pluginEventService.addPluginEventListener(
            (LocalFilterViewEventListener)
                localFilterViewEvent -> handleFilterEvents(localFilterViewEvent.getEventType()),
            DefaultEventFilter.NO_FILTER);
        // Starts filter tracking from the current selection, which may still be null.
        previousHistoricalScanType = userSelectedScanType;
        return Futures.immediateVoidFuture();
      });
  }

  /**
   * Sorting restarts loading. An in-flight load or page request is cancelled first so its late
   * results cannot mix with the newly sorted list.
   */
  @Override
  protected void sortIssues(IssuesSortState issuesSortState) {
    // Prevent concurrency problems by restarting any existing next page request
    Fluent.beginOnBackgroundThread()
        .thenAsync(unused -> {
          if (loading || isWaitingForNextPage()) {
            setWaitingForNextPage(false);
            loading = false;
            if (cancellationObservable != null) {
              cancellationObservable.cancel();
            }
          }
          return MoreFutures.immediateNull();
        })
        .then(() -> {
          // Toggle the loading indicator
          loading = true;
          // Set the new sort
          getServiceProvider().getService(IssueSortService.class).sortIssuesAsync(issuesSortState, SolnoTixIssuesTab.LOCAL_VIEW);
          // Grab the issues using the new sort
          updateScanStateAndRefreshIssues(currentScanMode);
          });
  }

  private void showFilters() {
    if (userSelectedScanType != null) {
      // Reload issue filters to refresh any saved states and any other grid updates that have occurred
      reloadIssueFilters();
      switchDetailsContent(SidePanelContentTypeEnum.REMOTE_FILTER_VIEW);
      getView().ifPresent(IssuesView::resetScrollPane);
    }
  }

  /**
   * Two server types get display names; every other type uses its enum constant name.
   */
  private String sanitizeServerName(ScanConfig.ScanType.Type scanType) {
    if (scanType == ScanConfig.ScanType.Type.Sigma) {
      return "Rapid Scan Static";
    } else if (scanType == ScanConfig.ScanType.Type.BlackDuck) {
      return "Black Duck SCA";
    }
    return scanType.name();
  }

  /**
   * Shows the appropriate filter message for the selected scan type. For Polaris scans the
   * filters are reloaded on a background thread and the filter view and filter icon are
   * updated with the results; other scan types show a not-supported message.
   */
  private void reloadIssueFilters() {
    try {
      if (userSelectedScanType != null) {
        // Convert the user-selected scan type to a controller/server type
        ScanConfig.ScanType.Type controllerScanType =
            new ScanTypeConverter().convertBack(userSelectedScanType);
        // Only Polaris scans support filters; show the loading message first
        if (userSelectedScanType == ScanType.POLARIS) {
          Fluent.beginOnMainThread()
              .then(localViewFilterViewPresenter::showLoadingMessage);
          // Convert and use the local view scan mode
          FileScanInfo.Source controllerScanMode =
              new ScanModeConverter().convertBack(ScanModeV2.MANUAL);
          // Only Polaris scans support diffing
          boolean supportsDiffing = userSelectedScanType == ScanType.POLARIS;
          // The scan mode and type should both be present
          if (controllerScanType != null && controllerScanMode != null) {
            // Build the source and update the details
            source = ConfigSource.newBuilder()
                    .setScanType(
                            ScanConfig.ScanType.newBuilder()
                                    .setType(controllerScanType)
                                    .setName(controllerScanType.name())
                                    .setSupportsDiffing(supportsDiffing)
                                    .build())
                    .setSource(controllerScanMode)
                    .build();
            // Update the filter model and UI with the new results
            Fluent.beginOnBackgroundThread()
                    .then(() -> {
                      // Fetch and update the filters
                      getServiceProvider().getService(IssueFilterService.class).refreshLocalIssueFilters(source, this::onFiltersLoaded);
                    });
          }
        } else {
          // All non-Polaris types show the not-supported message with a display name.
          String serverName = sanitizeServerName(controllerScanType);
          // Update the title to show the not-supported message
          localViewFilterViewPresenter.showFiltersNotSupportedMessage(serverName);
        }
      }
    } catch (Exception e) {
      // Failures while reloading the filters are ignored
    }
  }

  private void onFiltersLoaded(RemoteFilterModel model) {
    updateFilterIcon(model);
    localViewFilterViewPresenter.refreshFilters(model, source.getScanType().getName());
  }

  private void updateFilterIcon(RemoteFilterModel model) {
    Fluent.beginOnMainThread()
        .then(() -> {
          getView().ifPresent(
              view -> {
                view.enableFilterIcon(
                    model.getLocalFilterState(),
                    model.getActiveFilterCount(),
                    source.getScanType().getName());
              });
        });
  }

  @Override
  protected boolean isEntitledForView() {
    return false;
  }

  @Override
  protected CSLogger initLogger() {
    return Logger.getLogger(LocalViewPresenter.class.getName());
  }

  @Override
  protected SolnoTixIssuesTab getTab() {
    return SolnoTixIssuesTab.LOCAL_VIEW;
  }

  @Override
  protected void setWarningMessageComponent() {
    // do nothing.  there is no warning message for the Local View
  }

  /**
   * Column layouts are saved per scan type. Auto mode saves them under SIGMA. Manual mode saves
   * them under the selected historical scan's type, off the main thread, and drops them when no
   * scan is selected.
   */
  @Override
  protected void updateColumnsList(List<IssuesColumnState> columnsList) {
    // Skip persisting columns locally when we are just re-loading them from the different source.
    if (loading) {
      return;
    }
    // Add the scan type based on the view or the historical scan
    if (currentScanMode == ScanModeV2.AUTO) {
      getServiceProvider()
        .getService(IssuesViewStateService.class)
        .setLocalViewColumnList(columnsList, ScanType.SIGMA);
    } else {
      Fluent.beginOnBackgroundThread()
        .thenAsync(v -> getSelectedHistoricalScan())
          .thenAsync(
            historicalScanInput -> {
              HistoricalScan selectedHistoricalScan = (HistoricalScan) historicalScanInput;
              if (selectedHistoricalScan == null) {
                // No historical scans
                return MoreFutures.immediateNull();
              }
              getServiceProvider()
                  .getService(IssuesViewStateService.class)
                  .setLocalViewColumnList(columnsList, selectedHistoricalScan.scanType());
              return MoreFutures.immediateNull();
            });
    }
  }

  @Override
  public void switchDetailsContent(SidePanelContentTypeEnum panel) {
    Fluent.beginOnMainThread()
      .thenAsync(newValue -> {
        localView.switchDetailsContent(panel);
        return Futures.immediateVoidFuture();
      });
  }

  /** Show the scan details popover */
  private void onScanDetailsLinkClicked(String ignoredConfigId) {
    Fluent.beginOnMainThread()
        .thenAsync(
            v -> {
              getServiceProvider()
                  .getService(UiComponentFactory.class)
                  .showScanDetailsPopover(localView, scanDetailsPopoverPresenter);
              return Futures.immediateVoidFuture();
            });
  }

  /**
   * Picks the last scan info entry whose type matches and whose completeness matches the requested
   * state. When complete is true only State.Complete entries match; when it is false every other
   * state does. With no match, or no scan log info, no file details are passed to the popover.
   */
  private void doUpdateScanDetails(ScanType scanType, ScanState scanState, ScanResult scanResult) {
    Fluent.begin(getServiceProvider().getService(ScansCoordinator.class).getScanInfoAsync())
        .thenAsync(
            v -> {
              ScanInfoResponse scanInfo = (ScanInfoResponse) v;
              boolean complete = scanState == ScanState.COMPLETE;
              com.solnotix.core.models.scan.FileScanInfo localViewScanInfo = null;
              if (scanInfo != null && !scanInfo.hasError()) {
                List<FileScanInfo> scanInfoList = scanInfo.getScanInfoList();
                FileScanInfo matchingScanInfo =
                    Iterables.getLast(
                        scanInfoList.stream()
                            .filter(
                                scanInfo1 -> {
                                  FileScanInfo.State state = scanInfo1.getState();
                                  boolean isMatchingCompleteness =
                                      complete == (FileScanInfo.State.Complete == state);
                                  if (isMatchingCompleteness
                                      && scanInfo1.getScanConfig().getScanType().getType()
                                          == new ScanTypeConverter().convertBack(scanType)) {
                                    return true;
                                  }
                                  return false;
                                })
                            .collect(Collectors.toList()),
                        null);
                if (matchingScanInfo != null && matchingScanInfo.hasScanLogInfo()) {
                  localViewScanInfo =
                      new com.solnotix.core.models.scan.FileScanInfo(matchingScanInfo);
                }
              }
              NotificationMessage message;
              if (complete) {
                // Add a scan result notification message to the bottom of the scan details dropdown
                String messageID =
                    NotificationMessageUtils.getNotificationMessageIDForScanResult(scanResult);
                // A failed scan with log info shows the controller's own notification text; every
                // other result uses the message keyed by the scan result.
                if (scanResult == ScanResult.FAILED && localViewScanInfo != null) {
                  message = new NotificationMessage(localViewScanInfo.getNotificationMessage());
                } else {
                  message =
                      NotificationMessageUtils.newScanDetailsMessage(
                          messageID, new ScanTypeToUserStringConverter().convert(scanType));
                }
              } else {
                message =
                    NotificationMessageUtils.newScanDetailsMessage(
                        "scan.inProgress", new ScanTypeToUserStringConverter().convert(scanType));
              }

              // Any state other than COMPLETE is shown as RUNNING.
              ScanState scanState1 = complete ? ScanState.COMPLETE : ScanState.RUNNING;
              scanDetailsPopoverPresenter.updateScanDetailsPopover(
                  scanType, scanState1, scanResult, message, localViewScanInfo);
              return MoreFutures.immediateNull();
            });
  }

  /**
   * Pending page loads for the old mode are cancelled before the refresh, so their results are not
   * applied to the new mode. The selection is cleared because issues from the old mode no longer
   * apply.
   */
  private void onScanModeChanged(ScanModeV2 scanMode) {
    currentScanMode = scanMode;
    if (cancellationObservable != null) {
      cancellationObservable.cancel();
    }
    if (scanMode == ScanModeV2.AUTO) {
      // Auto sigma scans shouldn't start with a filtered view.
      switchDetailsContent(SidePanelContentTypeEnum.DETAIL_VIEW);
    }
    localViewFilterPresenter.setScanMode(scanMode);
    updateScanState(scanMode);
    refreshIssuesAndClearSelection(true);
  }

  /**
   * The started scan becomes the selected type, so the manual view follows it. If the user chose
   * to switch to progress after starting a scan, the remembered historical scan is cleared;
   * onScanStateChanged then accepts state events of any type.
   */
  private void onScanStarted(String configId, ScanType scanType) {
    IssuesViewStateService issuesViewStateService =
        getServiceProvider().getService(IssuesViewStateService.class);
    if (issuesViewStateService.getLocalViewSwitchToProgressAfterStartingScan()) {
      // Forget the historical scan type to allow switching to the running tab automatically
      lastSelectedHistoricalScanConfigTypeWithResult = null;
    }
    localViewFilterPresenter.setScanRunning(configId, scanType);
    runningManualScanType = scanType;
    userSelectedScanType = scanType;
  }

  /**
   * Selecting the scan type that is currently running shows its progress instead of loading
   * issues.
   */
  private void onHistoricalScanSelected(HistoricalScan historicalScan) {
    if (cancellationObservable != null) {
      cancellationObservable.cancel();
    }
    // Update the selected scan type
    userSelectedScanType = historicalScan.scanType();
    // Update saved historical scan
    lastSelectedHistoricalScanConfigTypeWithResult =
        new ScanConfigTypeWithResult(historicalScan.scanConfigType(), historicalScan.scanResult());
    if (runningManualScanType == historicalScan.scanType()) {
      // Switch to the scan running screen for this scan type
      updateScanStateInView(ScanState.RUNNING, null, historicalScan.scanType());
      // Reload issue filters to refresh any saved states and any other grid updates that have occurred
      reloadIssueFilters();
    } else {
      updateScanStateInView(
          ScanState.COMPLETE, historicalScan.scanResult(), historicalScan.scanType());
      refreshIssues();
      // Filters are reloaded only when the type changes from a known previous type. While
      // previousHistoricalScanType is null, selecting a scan does not reload them.
      if (previousHistoricalScanType != null && !previousHistoricalScanType.equals(historicalScan.scanType())) {
        // Reload issue filters to refresh any saved states and any other grid updates that have occurred
        reloadIssueFilters();
        previousHistoricalScanType = historicalScan.scanType();
      }
    }
  }

  private void onReferenceBranchChanged(ReferenceBranch referenceBranch) {
    refreshIssues();
   }

  private void onDiffTypeSelected(IssueDiffType issueDiffType) {
    refreshIssues();
  }

  /** Update the DiffType highlight */
  private void updateDiffFilterHighlight(IssueDiffType issueDiffType) {
    IssueListBackgroundColor diffColor = IssueListBackgroundColor.DEFAULT;
    // Map the diff type to the table background color
    switch (issueDiffType) {
      case NEW:
        {
          diffColor = IssueListBackgroundColor.RED;
          break;
        }
      case ABSENT:
        {
          diffColor = IssueListBackgroundColor.GREEN;
          break;
        }
      case ALL:
        {
          // There is no highlight for ALL issues
        }
    }
    final IssueListBackgroundColor finalDiffColor = diffColor;
    Fluent.beginOnMainThread()
        .thenAsync(
            v -> {
              localView.updateTableBackgroundColor(finalDiffColor);
              return Futures.immediateVoidFuture();
            });
  }

  /**
   * Any other event type is ignored.
   */
  private void handleFilterEvents(LocalFilterViewEvent.EventType eventType) {
    switch (eventType) {
      case HIDE_LOCAL_FILTERS:
        this.switchDetailsContent(SidePanelContentTypeEnum.DETAIL_VIEW);
        break;
      case LOCAL_FILTERS_CHANGED:
        handleIssueFilterChange();
        break;
    }
  }

  /**
   * The order matters. The filters are stored in the backend first, then the local filter model
   * and icon are refreshed, and only then are the issues reloaded, so the reload sees the stored
   * filters.
   */
  private void handleIssueFilterChange() {
    if (localViewFilterViewPresenter.getFilters() == null) {
      // Don't bother updating filters if the list is null. This will be the case when the filters have never
      // been loaded.
      return;
    }
    Fluent.beginOnBackgroundThread()
        // Update the backend filters first
        .thenAsync(
            unused -> {
              // Skip updates when the issues service is unavailable
              Optional<IssuesService> issuesService =
                  getServiceProvider()
                      .getService(ControllerClientService.class)
                      .getIssuesService();

              if (issuesService.isEmpty()) {
                return Futures.immediateFuture(null);
              }

              // Grab a fresh context id in case something about the connection has updated.
              AnalysisContext.Id latestContextId =
                  getServiceProvider().getService(AnalysisContextService.class).getContextId();

              StoreIssueFiltersRequest storeIssueFiltersRequest =
                  StoreIssueFiltersRequest.newBuilder()
                      .setConfigSource(source)
                      .setContextId(latestContextId)
                      .addAllFilters(
                          localViewFilterViewPresenter.getFilters().stream()
                              .map(NamedFilter::toProto)
                              .collect(Collectors.toList()))
                      .build();

              return issuesService.get().StoreIssueFilters(storeIssueFiltersRequest);
            })
        // Update the local model filters
        .then(() -> {
          getServiceProvider().getService(IssueFilterService.class).refreshLocalIssueFilters(source, this::updateFilterIcon);
        })
        // Refresh the issues to match the updated filters
        .then(() -> {
          refreshIssues();
        });
  }

  /**
   * Reacts to scan state events. A repeated state is ignored even if its scan type differs,
   * because only the state is compared. In manual mode a COMPLETE event clears
   * runningManualScanType, and any other state records the event's type as running. The issues are
   * refreshed only for a SUCCEEDED result, and only when the event's mode matches the current
   * mode.
   */
  private synchronized void onScanStateChanged(ScanStateChangedEvent event) {
    Fluent.beginOnBackgroundThread()
        .thenAsync(v -> localViewFilterPresenter.onScanStateChanged(event))
        .thenAsync(
            v -> {
              // currentState starts as COMPLETE, so a first COMPLETE event after construction
              // counts as a duplicate and changes nothing.
              if (currentState == event.scanState()) {
                // Don't reset the current state in the case of a duplicate event firing
                return MoreFutures.immediateNull();
              }
              currentState = event.scanState();
              ScanModeV2 eventScanMode = event.scanMode();
              if (eventScanMode == ScanModeV2.MANUAL && currentScanMode == ScanModeV2.MANUAL) {
                // If no historical scan is remembered, events of any scan type update the view.
                // Once one is remembered, only events of its type do.
                if (lastSelectedHistoricalScanConfigTypeWithResult == null
                    || lastSelectedHistoricalScanConfigTypeWithResult.type() == event.scanType()) {
                  updateScanStateInView(event.scanState(), event.scanResult(), event.scanType());
                }
                if (event.scanState() == ScanState.COMPLETE) {
                  runningManualScanType = null;
                  // The first scan to complete becomes the selected type only if the user has not
                  // picked one.
                  if (userSelectedScanType == null) {
                    userSelectedScanType = event.scanType();
                  }
                } else {
                  runningManualScanType = event.scanType();
                }
              }
              if (event.scanResult() == ScanResult.SUCCEEDED) {
                if (eventScanMode == ScanModeV2.AUTO && currentScanMode == ScanModeV2.AUTO) {
                  // If there is an active scan with results, show them in the UI.
                  refreshIssues();
                } else if (eventScanMode == ScanModeV2.MANUAL
                    && currentScanMode == ScanModeV2.MANUAL) {
                  // If there is a scan selected that matches the completed scan, then refresh
                  // the issues
                  // Otherwise, don't update the current view.
                  Fluent.begin(getSelectedHistoricalScan())
                      .thenAsync(
                          historicalScanInput -> {
                            HistoricalScan selectedHistoricalScan = (HistoricalScan) historicalScanInput;
                            if (selectedHistoricalScan == null) {
                              // No historical scans
                              return MoreFutures.immediateNull();
                            }
                            // If nothing was remembered yet, the currently selected historical
                            // scan is remembered first, so it decides whether this event's type
                            // matches.
                            if (lastSelectedHistoricalScanConfigTypeWithResult == null) {
                              lastSelectedHistoricalScanConfigTypeWithResult =
                                  new ScanConfigTypeWithResult(
                                      selectedHistoricalScan.scanConfigType(),
                                      selectedHistoricalScan.scanResult());
                            }
                            if (lastSelectedHistoricalScanConfigTypeWithResult.type()
                                != event.scanType()) {
                              return MoreFutures.immediateNull();
                            }
                            refreshIssues();
                            return MoreFutures.immediateNull();
                          });
                }
              }
              return MoreFutures.immediateNull();
            });
  }

  /**
   * In auto mode, opening or selecting a different file refreshes the issues; reselecting the same
   * file does not. Closing a file clears the remembered file, so reopening it refreshes again. A
   * refresh after closing happens only when the event reports no new file. Other event types are
   * ignored.
   */
  private synchronized void onEditorEvent(EditorEvent event) {
    if (currentScanMode == ScanModeV2.MANUAL) {
      // We only watch for editor changes in auto mode.
      // Manual mode always shows just the selected scan's issues.
      return;
    }
    EditorEventType eventType = event.eventType();
    String newFile = event.newFile();
    switch (eventType) {
      case FILE_OPENED:
      case FILE_SELECTED:
        // The file is already selected, nothing to do
        if (lastSelectedFile != null && lastSelectedFile.equals(newFile)) {
          return;
        }
        lastSelectedFile = newFile;
        refreshIssues();
        break;
      case FILE_CLOSED:
        lastSelectedFile = null;
        // Refresh only when no other file is open
        if (event.newFile() == null) {
          refreshIssues();
        }
        break;
    }
  }

  private void updateScanStateAndRefreshIssues(ScanModeV2 scanMode) {
    // Update the scan state shown in the view
    updateScanState(scanMode);
    // Reload the issues
    refreshIssues();
  }

  /**
   * Clearing lastSelectedFile makes the next editor event refresh, even for the same file. Auto
   * mode always shows a successful Sigma scan.
   */
  private void updateScanState(ScanModeV2 scanMode) {
    lastSelectedFile = null;
    if (scanMode == ScanModeV2.AUTO) {
      // This always shows scanning sigma and is loaded in auto mode
      updateScanStateInView(ScanState.COMPLETE, ScanResult.SUCCEEDED, ScanType.SIGMA);
    } else {
      Fluent.beginOnBackgroundThread()
          .thenAsync(v -> getSelectedHistoricalScan())
          .thenAsync(
              historicalScanInput -> {
                HistoricalScan historicalScan = (HistoricalScan) historicalScanInput;
                // With no historical scan, a running manual scan's progress is shown if there is
                // one; otherwise the no-issues cover is shown.
                if (historicalScan == null) {
                  // No historical scans - either no scans for the selected scan type or no scans at all.
                  // Show progress if a manual scan is running, otherwise show the no-issues cover.
                  if (runningManualScanType != null) {
                    updateScanStateInView(ScanState.RUNNING, null, runningManualScanType);
                  } else {
                    showNoIssuesCover();
                  }
                  return MoreFutures.immediateNull();
                }
                // Update the selected scan based on the user-selection
                // or the first historical scan that has the same type
                ScanType scanType = historicalScan.scanType();
                // The user's chosen type overrides the scan's own type, but the result shown still
                // comes from the selected historical scan.
                if (userSelectedScanType != null) {
                  scanType = userSelectedScanType;
                }
                if (runningManualScanType == scanType) {
                  // A scan is currently running - show the progress preview
                  updateScanStateInView(ScanState.RUNNING, null, scanType);
                } else {
                  updateScanStateInView(
                      ScanState.COMPLETE, historicalScan.scanResult(), scanType);
                }
                return MoreFutures.immediateNull();
              });
    }
  }

  /**
   * A cover message exists only for complete scans that FAILED or were CANCELLED; SUCCEEDED leaves
   * it null. COMPLETE with a null result takes the in-progress path.
   */
  private void updateScanStateInView(
      ScanState scanState, @Nullable ScanResult scanResult, @Nullable ScanType scanType) {
    String message = null;
    if (scanState == ScanState.COMPLETE && scanResult != null) {
      switch (scanResult) {
        case FAILED:
          message = Messages.getMessage("IssuesViewIssueTableCoverScanFailed");
          break;
        case CANCELLED:
          message = Messages.getMessage("IssuesViewIssueTableCoverScanCancelled");
          break;
      }
    } else {
      // Include the currently selected scan configuration in the message
      String friendlyName = null;
      if (scanType != null) {
        friendlyName = new ScanTypeToUserStringConverter().convert(scanType);
      }
      String scanMode = localViewScanPresenter.getCurrentScanConfig();
      if (friendlyName == null) {
        // Fall back
        message =
            MessageFormat.format(
                Messages.getMessage("LocalView_IssueTableCover_ScanInProgressFallback"), scanMode);

      } else {
        message =
            MessageFormat.format(
                Messages.getMessage("LocalView_IssueTableCover_ScanInProgress"),
                friendlyName,
                scanMode);
      }
    }
    final String finalMessage = message;
    // The popover details are updated on a background thread and the view on the main thread. The
    // two updates are not ordered relative to each other.
    Fluent.beginOnBackgroundThread()
        .thenAsync(
            v -> {
              doUpdateScanDetails(scanType, scanState, scanResult);
              return MoreFutures.immediateNull();
            });
    Fluent.beginOnMainThread()
        .thenAsync(
            v -> {
              onResetViewTitleRequested.run();
              localView.updateScanState(scanState, scanResult, finalMessage);
              return MoreFutures.immediateNull();
            });
  }

  //
  // Callbacks for the issue loader
  // -----------------------------------------
  //
  private Integer getRowCount() {
    return this.issuesLoader.getLoadedIssuesCount();
  }

  /**
   * Auto mode with no open editor file, and manual mode with no historical scan, report no more
   * pages without asking the loader.
   */
  private boolean areMorePagesAvailable() {
    // No scan types for auto mode when no file is open
    if (currentScanMode == ScanModeV2.AUTO
        && Strings.isNullOrEmpty(getServiceProvider().getService(EditorService.class).getCurrentEditorFile())) {
      return false;
    }
    // There are no historical scans - always false
    if (currentScanMode == ScanModeV2.MANUAL && noHistoricalScansAvailable) {
      return false;
    }
    // Otherwise ask the issues loader
    return issuesLoader.hasNextPage();
  }

  private RemoteIssue getIssue(Integer row) {
    return issuesLoader.getIssue(row);
  }

  /**
   * Results are applied on the main thread. An out-of-date result is dropped without touching
   * waitingForNextPage or loading, because those flags now belong to the newer request. Every
   * other result clears both flags before the view is updated.
   */
  private void onNextPageLoaded(IssuesLoaderResult result) {
    // Update the previous scan type tracker a well
    previousHistoricalScanType = userSelectedScanType;

    // Update state must be called on the UI thread
    Fluent.beginOnMainThread()
        .then(
            v -> {
              if (result.isOutOfDate()) {
                // If some other request has come in, this one is out
                // of date!  Just ignore it silently.
                return;
              }

              setWaitingForNextPage(false);
              // Toggle loading indicators
              this.loading = false;

              if (result.isError()) {
                localView.hideIssuesTableIssueLoadError(
                    MessageFormat.format(
                        Messages.getMessage("LocalView_ErrorLoadingIssues"), result.getError()),
                    Messages.getMessage("LocalView_ClickToReload"),
                    true);
              } else if (result.isCancelled()) {
                localView.hideIssuesTableIssueLoadError(
                    Messages.getMessage("LocalView_IssueLoadCancelled"),
                    Messages.getMessage("LocalView_ClickToReload"),
                    false);
              } else if (issuesLoader.getLoadedIssuesCount() == 0) {
                // Show no issues found message
                // This is the method that will show filter specific messages
                showNoIssuesCover();
              } else {
                // Update the table columns model
                localView.updateColumns(result.getColumns());

                // Update the table's sort state icon
                localView.setSortState(
                        getServiceProvider().getService(IssueSortService.class).getLatestSortState(getTab()));
              }

              // Update the view
              Collection<RemoteIssue> issues = issuesLoader.getAllLoadedIssues();

              // Update the issues and the model
              // Note: this doesn't only include issues for the current page!  it's always the full set of loaded issues.
              updateIssueCount(issues.size(), issuesLoader.getTotalIssuesCount());
              getModel().ifPresent(m -> m.updateIssues(issues));
              // Reload the table so that it updates
              localView.reloadTable();
              localView.setLoadingState(false);
            });
  }

  /**
   * The filter settings link is an empty string when there are no cached filters, so no link is
   * shown.
   */
  private void showNoIssuesCover() {
    // Get the current search string from the view state to see if there's something
    // the user has filtered by that may be coming up empty.
    IssuesViewStateService issuesViewStateService =
        this.serviceProvider.getService(IssuesViewStateService.class);
    String searchString = issuesViewStateService.getLocalViewUserSearchString();
    boolean fileIsOpen =
        this.serviceProvider.getService(EditorService.class).getCurrentEditorFileResource() != null;
    Entitlement entitlements =
        this.serviceProvider.getService(EntitlementService.class).getCachedProductEntitlement();
    IssueDiffType branchComparisonFilter = issuesViewStateService.getLocalViewDiffType();
    // Branch comparison requires a selected manual scan that supports diffing
    boolean supportsBranchComparison =
        this.currentScanMode == ScanModeV2.MANUAL
            && this.lastSelectedHistoricalScanConfigTypeWithResult != null
            && this.lastSelectedHistoricalScanConfigTypeWithResult
                .scanConfigType()
                .supportsDiffing();
    NoResultsMessage noResultsMessage =
        NoResultsMessageUtils.determineMessage(
            this.currentScanMode,
            entitlements.isSASTEntitled(),
            entitlements.isSigmaReadyToScan(),
            fileIsOpen,
            searchString,
            supportsBranchComparison,
            branchComparisonFilter);

    // Display While on the UI Thread
    Fluent.beginOnMainThread()
        .thenAsync(
            v -> {
              // Display hyperlink to allow user to navigate to filters
              String filterLink =
                  this.issuesLoader.getCachedIssueFilterCount() == 0
                      ? ""
                      : Messages.getMessage("Filter_Settings_Link");
              // Show the message
              this.localView.hideIssuesTableNoIssuesWarning(noResultsMessage, filterLink);
              return Futures.immediateVoidFuture();
            });
  }

  private void refreshIssues() {
    refreshIssuesAndClearSelection(false);
  }

  /**
   * loading is set before the loader is reset, so updateColumnsList does not persist the columns
   * reapplied during the reload. clearSelection picks the scan-mode-change variant of clearing the
   * coordinator's issue list.
   */
  private void refreshIssuesAndClearSelection(boolean clearSelection) {
    // Reset issue loader
    this.loading = true;
    issuesLoader.prepareReset();
    // Reset selected issue in definition panel
    // Set loading state
    if (clearSelection) {
      getServiceProvider()
          .getService(IssueCoordinator.class)
          .setIssuesForScanModeChangeAsync(new ArrayList<>(), SolnoTixIssuesTab.LOCAL_VIEW);
    } else {
      getServiceProvider()
          .getService(IssueCoordinator.class)
          .setIssuesAsync(new ArrayList<>(), SolnoTixIssuesTab.LOCAL_VIEW);
    }
    // Always update the filter highlights and tell the table to reload.
    updateIssuesDiffFilterHighlights();
  }

  /**
   * Update the highlight from submodes of the presenter.
   */
  private void updateIssuesDiffFilterHighlights() {
    Fluent.beginOnBackgroundThread()
        .thenAsync(unused -> {
              if (currentScanMode == ScanModeV2.AUTO) {
                // There are no filters in auto mode
                // Just always update the diff highlight
                updateDiffFilterHighlight(IssueDiffType.ALL);
                // Report whether no file is currently open
                return Futures.immediateFuture(
                    Strings.isNullOrEmpty(
                        getServiceProvider().getService(EditorService.class).getCurrentEditorFile()));
              }
              return Fluent.begin(getSelectedHistoricalScan())
                  .thenAsync(
                      historicalScanInEDT -> {
                        HistoricalScan selectedScan = (HistoricalScan) historicalScanInEDT;
                        // The diff highlight is only applied for a selected scan whose
                        // configuration supports diffing; otherwise the default ALL highlight is
                        // used.
                        if (selectedScan != null && selectedScan.scanConfigType().supportsDiffing()) {
                          updateDiffFilterHighlight(
                              getServiceProvider()
                                  .getService(IssuesViewStateService.class)
                                  .getLocalViewDiffType());
                        } else {
                          updateDiffFilterHighlight(IssueDiffType.ALL);
                        }
                        return Futures.immediateFuture(selectedScan);
                      })
                  .thenAsync(
                      s -> {
                        HistoricalScan selectedHistoricalScan = (HistoricalScan) s;
                        return Futures.immediateFuture(selectedHistoricalScan == null);
                      })
                  .toFuture();
            })
        .thenAsync(this::reloadTable);
  }

  /**
   * With nothing to show, the model is emptied and the no-issues cover is shown. Otherwise the
   * scan state is recomputed for the current mode. The table is reloaded in both cases.
   */
  private ListenableFuture<Void> reloadTable(boolean isNoScans) {
    return Fluent.beginOnMainThread()
        .thenAsync(
            v -> {
              if (isNoScans) {
                getModel().ifPresent(m -> m.updateIssues(ImmutableList.of()));
                showNoIssuesCover();
              } else {
                updateScanState(currentScanMode);
              }
              localView.reloadTable();
              return Futures.immediateVoidFuture();
            })
        .toFuture();
  }

  /**
   * Only one page request can be outstanding; a call made while waiting returns immediately. Each
   * request gets a new CancellationObservable, and the field always holds the newest one, which is
   * the one that sortIssues, onScanModeChanged and onHistoricalScanSelected cancel.
   */
  private void getNextPage() {
    if (isWaitingForNextPage()) {
      return;
    }
    setWaitingForNextPage(true);
    cancellationObservable = new CancellationObservable();
    IssuesViewStateService stateService =
        getServiceProvider().getService(IssuesViewStateService.class);
    Fluent.beginOnBackgroundThread()
        // In auto mode load the next Sigma page directly; manual mode uses the selected historical scan below.
        .thenAsync(
            unused -> {
              // Auto mode always loads Sigma issues without diffing, and applies the Sigma column
              // order saved under that type.
              if (currentScanMode == ScanModeV2.AUTO) {
                boolean supportsDiffing = false;
                getServiceProvider()
                    .getService(IssuesViewStateService.class)
                    .setLocalViewScanType(ScanType.SIGMA);
                getModel()
                    .ifPresent(
                        issueModel -> {
                          List<IssuesColumnState> columnsOrder =
                              stateService.getLocalViewColumnList(ScanType.SIGMA);
                          issueModel.setColumnsOrder(columnsOrder);
                        });
                issuesLoader.loadNextPage(
                    ScanType.SIGMA,
                    supportsDiffing,
                    ScanModeV2.AUTO,
                    this::onNextPageLoaded,
                    cancellationObservable);
              }
              return MoreFutures.immediateNull();
            })
        .thenAsync(
            unused -> {
              // In auto mode this stage yields null, so the next stage takes the null branch.
              if (currentScanMode == ScanModeV2.MANUAL) {
                return getSelectedHistoricalScan();
              }
              return MoreFutures.immediateNull();
            })
        .then(
            v -> {
              HistoricalScan historicalScan = (HistoricalScan) v;
              if (historicalScan == null) {
                // No historical scans - either no scans for the selected scan type or no scans at all.
                setWaitingForNextPage(false);
              } else if (currentScanMode == ScanModeV2.MANUAL) {
                boolean supportsDiffing = false;
                lastSelectedHistoricalScanConfigTypeWithResult =
                    new ScanConfigTypeWithResult(
                        historicalScan.scanConfigType(), historicalScan.scanResult());
                stateService.setLocalViewScanType(historicalScan.scanType());
                // A failed or cancelled historical scan has no issues to page through. The table
                // cover shows its result instead, and nothing is loaded.
                if (historicalScan.scanResult() != ScanResult.SUCCEEDED) {
                  setWaitingForNextPage(false);
                  updateScanStateInView(
                      ScanState.COMPLETE, historicalScan.scanResult(), historicalScan.scanType());
                } else {
                  // Diffing follows the selected scan's configuration. Columns are restored from
                  // the order saved for that scan type before loading.
                  supportsDiffing = historicalScan.scanConfigType().supportsDiffing();
                  ScanType scanType = historicalScan.scanType();
                  if (scanType != null) {
                    getModel()
                        .ifPresent(
                            issueModel -> {
                              List<IssuesColumnState> columnsOrder =
                                  stateService.getLocalViewColumnList(scanType);
                              issueModel.setColumnsOrder(columnsOrder);
                            });
                    issuesLoader.loadNextPage(
                        scanType,
                        supportsDiffing,
                        ScanModeV2.MANUAL,
                        this::onNextPageLoaded,
                        cancellationObservable);
                  }
                }
              }
              return Futures.immediateVoidFuture();
            });
  }

  /**
   * Every call refreshes noHistoricalScansAvailable as a side effect, which areMorePagesAvailable
   * then relies on.
   */
  private ListenableFuture<HistoricalScan> getSelectedHistoricalScan() {
    return Fluent.begin(localViewFilterPresenter.getSelectedHistoricalScan())
        .thenAsync(
            historicalScanInput -> {
              HistoricalScan selectedHistoricalScan = (HistoricalScan) historicalScanInput;
              noHistoricalScansAvailable = selectedHistoricalScan == null;
              return Futures.immediateFuture(selectedHistoricalScan);
            })
        .toFuture();
  }

  /** Callback for when an error occurs in the local filter view */
  private void onError(String errorMessage) {
    // Errors from the local filter view are ignored
  }

  // -----------------------------------------

  public void setOnResetViewTitleRequested(Runnable event) {
    this.onResetViewTitleRequested = event;
  }

  public void setOnIssueCountChanged(BiConsumer<Integer, Integer> event) {
    this.onIssueCountChanged = event;
  }

  /**
   * Forwards to the registered callback, which does nothing until setOnIssueCountChanged is
   * called.
   */
  public void updateIssueCount(int loadedCount, int totalCount) {
    this.onIssueCountChanged.accept(loadedCount, totalCount);
  }

  /**
   * Issues reach the model through onNextPageLoaded instead, so this override does nothing.
   */
  @Override
  public void updateIssues(@NotNull List<RemoteIssue> issues) {
  }

  @Override
  public ListenableFuture<Void> showIssueTableAsync() {
    return Futures.immediateVoidFuture();
  }

  private boolean isWaitingForNextPage() {
    synchronized (waitingForNextPageLock) {
      return this.waitingForNextPage;
    }
  }

  private void setWaitingForNextPage(boolean newValue) {
    synchronized (waitingForNextPageLock) {
      this.waitingForNextPage = newValue;
    }
  }

  /**
   * Remembers the selected historical scan's configuration and result; type() is the
   * configuration's scan type.
   */
  private record ScanConfigTypeWithResult(ScanConfigType scanConfigType, ScanResult scanResult) {
    public ScanType type() {
      return scanConfigType().type();
    }
  }
}
