/*
 * Shows a paged table of remote issues for the source picked in a dropdown, along with a status
 * line, a refresh/cancel button, a filter side panel and per-server column state. The constructor
 * wires view callbacks and plugin event listeners. Source changes, filter changes, authentication
 * changes and sorting all lead to refreshIssues, which resets the loader and reloads the table.
 * The table's next-page callback is getNextPage, and its results come back through
 * onNextPageLoaded. The methods share mutable state: currentStatus, waitingForNextPage,
 * cancellationObservable and source. updateStatus renders currentStatus through the text suppliers
 * in statusMap.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.controller.Message;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.v1.services.issues.StoreIssueFiltersRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.RemoteStatusModel;
import com.solnotix.core.issues.services.IssuesLoader;
import com.solnotix.core.issues.services.IssuesLoaderSource;
import com.solnotix.core.issues.views.TeamView;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.utils.ViewUtils;
import com.solnotix.core.models.view.IssuesColumnState;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventListener;
import com.solnotix.core.services.events.types.remote.RemoteFilterViewEvent;
import com.solnotix.core.services.events.types.remote.RemoteFilterViewEventListener;
import com.solnotix.core.services.events.types.remote.TeamViewStateEvent;
import com.solnotix.core.services.events.types.remote.TeamViewStateEventListener;
import com.solnotix.core.services.events.types.source.SourceStateEventFilter;
import com.solnotix.core.services.events.types.source.SourceStateEventListener;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.solnotix.core.utils.timer.TimerProvider;
import com.google.common.util.concurrent.Futures;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TeamViewPresenter extends AbstractIssuesViewPresenter<TeamView, RemoteIssue> {

  /**
   * Holds the loaded pages; getRowCount, getIssue and areMorePagesAvailable read it directly, so
   * the table shows whatever pages it currently holds.
   */
  private final IssuesLoader issuesLoader;

  /**
   * Filled once by populateStatusMap with an entry for each of the eight Status constants;
   * updateStatus looks up currentStatus here.
   */
  private final HashMap<Status, RemoteStatusModel> statusMap = new HashMap<>();

  private final SourceDropdownComponentPresenter dropdownPresenter;
  private final RemoteFilterViewPresenter remoteFilterViewPresenter;

  /**
   * Stays null until the first page result that is not out of date; until then updateStatus shows
   * the label with no elapsed time.
   */
  private Instant lastRefreshedTime = null;

  private boolean waitingForNextPage;

  /**
   * Replaced by every getNextPage call, so cancelRefresh and sortIssues cancel only the most
   * recent page request.
   */
  private CancellationObservable cancellationObservable;

  /**
   * Changed by TeamViewStateEvents, refreshes, page loads and cancels; it selects both the
   * statusMap entry and the status icon.
   */
  private Status currentStatus = Status.INFO_ADD_SERVER;

  /**
   * Defaults shown by openErrorMessage until an error page result overwrites them.
   */
  private String errorMessage = "";
  private int errorCode = 500;

  /**
   * Set only on a successful page load; getScanDateTooltip reads it.
   */
  private TemporalAccessor scanDateTime;

  /**
   * Last source this presenter acted on. handleActiveSourceChange compares it with the dropdown
   * selection to skip repeat events, and the filter methods read its server type, server name and
   * configured source.
   */
  private ConfiguredSourceRow source = null;

  /**
   * Last state received; an event with the same state is ignored, so the status is not reset.
   */
  private TeamViewStateEvent.TeamViewState currentTeamViewState;

  public TeamViewPresenter(
      @NotNull ServiceProvider serviceProvider, @NotNull TeamView view, @NotNull IssuesLoader remoteIssuesLoader) {
    super(serviceProvider, view, new IssuesModelImpl<>());

    issuesLoader = remoteIssuesLoader;
    // With a TimerTask, the first run comes after 30 ms and then every 60 000 ms, so the
    // elapsed-time text is at most a minute stale.
    var timer = serviceProvider.getService(TimerProvider.class).createTimer();
    // Keeps the "last refreshed" text current
    timer.scheduleAtFixedRate(
        new TimerTask() {
          @Override
          public void run() {
            updateStatus();
          }
        },
        30,
        60_000);

    // Must be filled before updateStatus runs, because a missing entry would leave its model
    // lookup null.
    populateStatusMap();

    // The same button starts a refresh or cancels one; the two tooltips are its refresh and cancel
    // texts.
    view.setupRefreshButton(this::refreshIssues, this::cancelRefresh,
        Messages.getMessage("TeamViewRefreshTooltip"), Messages.getMessage("ManualScanCancelScan"));
    // The table gets row count, more-pages flag, rows and next-page requests only through these
    // callbacks.
    view.setupIssueTableCallbacks(this::getRowCount, this::areMorePagesAvailable, this::getIssue, this::getNextPage);
    view.setStatusLinkAction(this::openErrorMessage);
    view.setFilterAction(this::showFilters);

    // Any authentication change for team view servers triggers a refresh; refreshIssues does
    // nothing while no source is selected.
    getServiceProvider()
        .getService(PluginEventService.class)
        .addPluginEventListener(
            (AuthenticationStateEventListener) authenticationStateEvent -> refreshIssues(),
            AuthenticationStateEventFilter.TEAM_VIEW_SERVERS);

    getServiceProvider()
        .getService(PluginEventService.class)
        .addPluginEventListener(
            (SourceStateEventListener) e -> handleActiveSourceChange(),
            Set.of(SourceStateEventFilter.ACTIVE_CHANGED));

    getServiceProvider()
        .getService(PluginEventService.class)
        .addPluginEventListener(
            (TeamViewStateEventListener) e -> handleStatusUpdate(e.getState()),
            DefaultEventFilter.NO_FILTER);

    getServiceProvider()
        .getService(PluginEventService.class)
        .addPluginEventListener(
            (RemoteFilterViewEventListener) e -> handleFilterEvents(e.getEventType()),
            DefaultEventFilter.NO_FILTER);

    // These sub-presenters supply the selected source and the filter list that most methods below
    // read.
    dropdownPresenter = serviceProvider.getService(UiComponentFactory.class).createSourceSelectionComponent(view);
    remoteFilterViewPresenter = serviceProvider.getService(UiComponentFactory.class).createRemoteFilterViewComponent(view);
  }

  /**
   * Does nothing without a selected source. The filter reload runs asynchronously, so the panel
   * switches at once and first shows the loading message.
   */
  private void showFilters() {
    if (dropdownPresenter.getSelectedSource() != null) {
      reloadIssueFilters();
      switchDetailsContent(SidePanelContentTypeEnum.REMOTE_FILTER_VIEW);

      getView().ifPresent(IssuesView::resetScrollPane);
    }
  }

  /**
   * Hiding the filters returns to the issue detail panel; any other event type falls through with
   * no action.
   */
  private void handleFilterEvents(RemoteFilterViewEvent.EventType eventType) {
    switch (eventType) {
      case HIDE_REMOTE_FILTERS -> switchDetailsContent(SidePanelContentTypeEnum.DETAIL_VIEW);
      case REMOTE_FILTERS_CHANGED -> handleIssueFilterChange();
    }
  }

  /**
   * On a background chain this cancels an in-flight load, stores the filters on the server,
   * refreshes the filter icon, and then refreshes issues. Null filters stop it before anything
   * runs.
   */
  private void handleIssueFilterChange() {
    if (remoteFilterViewPresenter.getFilters() == null) {
      return;
    }

    var dropdownSource = dropdownPresenter.getSelectedSource();

    // Taken from the dropdown so that the stored filters and the icon refresh use the current
    // selection's server type and configured source.
    source = dropdownSource;

    Fluent.beginOnBackgroundThread()
        .then((Consumer<Void>) response -> {
          // Cancels only while a refresh or page load is in flight; otherwise the cancellation
          // status would overwrite an idle status.
          if (currentStatus == Status.REFRESHING || currentStatus == Status.LOADING) {
            cancelRefresh();
          }
        })
        .thenAsync(unused -> {
          IssuesService issueService = getServiceProvider()
              .getService(ControllerClientService.class)
              .getIssuesService()
              .orElse(null);
          if (issueService == null) {
            // With no issues service, an immediate null future lets the chain go on to the icon
            // refresh and issue refresh without storing anything.
            return Futures.immediateFuture(null);
          }

          AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();

          // Each NamedFilter is converted to its proto, and the list is tagged with the source's
          // server type and the current analysis context.
          StoreIssueFiltersRequest storeIssueFiltersRequest = StoreIssueFiltersRequest.newBuilder()
              .setServerType(source.getServerType())
              .setContextId(contextId)
              .addAllFilters(remoteFilterViewPresenter.getFilters().stream().map(NamedFilter::toProto).collect(Collectors.toList()))
              .build();
          return issueService.StoreIssueFilters(storeIssueFiltersRequest);
        })
        .then((Runnable) () -> {
              // Runs after the store step, so the icon count reflects the filters just saved.
              getServiceProvider().getService(IssueFilterService.class)
                  .refreshIssueFilters(source.getConfiguredSource(), this::updateFilterIcon);
        })
        .then((Runnable) this::refreshIssues);
  }

  /**
   * Maps the team view state onto an initial status; a state outside the three handled cases
   * leaves currentStatus unchanged but still re-renders.
   */
  private void handleStatusUpdate(TeamViewStateEvent.TeamViewState state) {
    if (currentTeamViewState == state) {
      return;
    }
    currentTeamViewState = state;
    switch (currentTeamViewState) {
      case NEEDS_SERVER -> currentStatus = Status.INFO_ADD_SERVER;
      case NEEDS_SOURCE -> currentStatus = Status.INFO_ADD_SOURCE;
      case READY -> currentStatus = Status.INFO;
      default -> {}
    }

    updateStatus();
  }

  /**
   * An event that leaves the dropdown selection equal to source is ignored. Otherwise it cancels
   * any load, reloads the filters, refreshes issues, and returns the side panel to the detail
   * view, in that order.
   */
  private void handleActiveSourceChange() {
    if (ConfiguredSourceRow.areEqual(dropdownPresenter.getSelectedSource(), source)) {
      return;
    }

    source = dropdownPresenter.getSelectedSource();

    Fluent.beginOnBackgroundThread()
        .then((Runnable) () -> {
          if (currentStatus == Status.REFRESHING || currentStatus == Status.LOADING) {
            cancelRefresh();
          }
        })
        .then((Runnable) this::reloadIssueFilters)
        .then((Runnable) this::refreshIssues)
        .then((Runnable) () -> switchDetailsContent(SidePanelContentTypeEnum.DETAIL_VIEW));
  }

  /**
   * Puts a loading message in the filter panel on the main thread and fetches the filters on a
   * background thread, delivering them to onFiltersLoaded. The two chains are started separately,
   * and this method does not order them against each other.
   */
  private void reloadIssueFilters() {
    if (source == null) {
      return;
    }
    try {
      Fluent.beginOnMainThread()
          .then((Runnable)  remoteFilterViewPresenter::showLoadingMessage);

      Fluent.beginOnBackgroundThread()
          .then((Runnable) () -> {
            getServiceProvider()
                .getService(IssueFilterService.class)
                .refreshIssueFilters(source.getConfiguredSource(), this::onFiltersLoaded);
          });
    } catch (Exception e) {
    }
  }

  /**
   * Updates the filter icon and the filter panel together, labelled with the current source's
   * server name.
   */
  private void onFiltersLoaded(RemoteFilterModel model) {
    updateFilterIcon(model);

    remoteFilterViewPresenter.refreshFilters(model, source.getServerName());
  }

  /**
   * Reads source when the main-thread task runs, so the server name shown is the one current at
   * that moment.
   */
  private void updateFilterIcon(RemoteFilterModel model) {
    Fluent.beginOnMainThread()
        .then((Runnable) () -> getView()
            .ifPresent(view -> view
                .enableFilterIcon(model.getFilterState(), model.getActiveFilterCount(), source.getServerName())));
  }

  /**
   * Cancels an in-flight load, marks the view as refreshing, asks the sort service to sort this
   * tab, and then refreshIssues resets the loader so pages are fetched again.
   */
  @Override
  protected void sortIssues(IssuesSortState sortState) {
    Fluent.beginOnBackgroundThread()
        .thenAsync(
            in -> {
              if (currentStatus == Status.REFRESHING || currentStatus == Status.LOADING) {
                cancellationObservable.cancel();
              }
              return MoreFutures.immediateNull();
            })
        .then(
            (Runnable)
                () -> {
                  currentStatus = Status.REFRESHING;
                  getServiceProvider()
                      .getService(IssueSortService.class)
                      .sortIssuesAsync(sortState, SolnoTixIssuesTab.TEAM_VIEW);
                  refreshIssues();
                });
  }

  /**
   * Issues reach the model in onNextPageLoaded from the loader, so this override does nothing.
   */
  @Override
  public void updateIssues(@NotNull List<RemoteIssue> issues) {}

  @Override
  public void setWarningMessageComponent() {
  }

  @Override
  protected CSLogger initLogger() {
    return Logger.getLogger(TeamViewPresenter.class.getName());
  }

  @Override
  protected boolean isEntitledForView() {
    // No entitlement check gates this view.
    return true;
  }

  @Override
  protected SolnoTixIssuesTab getTab() {
    return SolnoTixIssuesTab.TEAM_VIEW;
  }

  /**
   * The error text is the default server message followed by ServerErrorMessage, formatted with
   * errorCode and errorMessage as its first and second arguments. MessageFormat groups the int, so
   * in an English locale code 1234 appears as "1,234".
   */
  private void openErrorMessage() {
    var message =
        new NotificationMessage(
            NotificationMessageUtils.newDefaultErrorNotificationMessage(
                Messages.getMessage("TeamViewErrorStatusLink"),
                Messages.getMessage("DefaultServerErrorMessage") + MessageFormat.format(Messages.getMessage("ServerErrorMessage"), errorCode, errorMessage),
                Message.Severity.Error,
                true,
                false));

    // The popover is shown on the main thread, and only while the view is present.
    getView()
        .ifPresent(
            view ->
                Threading.runOnMainThreadAsync(
                    ignored -> {
                      getServiceProvider().getService(UiComponentFactory.class)
                          .showDefaultPopover(view, message);
                      view.showPopover();
                      return null;
                    }));
  }

  /**
   * Applies the tooltip, icon, label, link text and refresh-button enablement for currentStatus on
   * the main thread. For example, with a last refresh 90 seconds ago, a 90-second Duration is
   * passed to ViewUtils.getElapsedTimeUntilNow and its text is appended after a space.
   */
  private void updateStatus() {
    getView()
        .ifPresent(
            view ->
                Threading.runOnMainThreadAsync(
                    ignored -> {
                      var model = statusMap.get(currentStatus);
                      view.setStatusToolTip(model.getToolTip());
                      view.setStatusIcon(currentStatus);
                      view.setStatusText(model.getLabelText(), model.getLinkText(), model.isItalicized());
                      view.setRefreshButtonEnabled(model.isRefreshEnabled());

                      var lastRefreshedText = lastRefreshedTime == null
                          ? ""
                          : " " + ViewUtils.getElapsedTimeUntilNow(Duration.between(lastRefreshedTime, Instant.now()));
                      view.setLastRefreshedText(Messages.getMessage("TeamViewLastRefreshedLabel") + lastRefreshedText);
                      return null;
                    }));
  }

  /**
   * No selected source means no refresh. On the main thread it resets the loader and clears
   * waitingForNextPage, so the reloaded table's page request is not blocked by an older one. It
   * also clears the hard selection on this tab.
   */
  private void refreshIssues() {
    if (dropdownPresenter.getSelectedSource() != null) {
      Fluent.beginOnMainThread().then(
          (Runnable)
              () -> {
                getView()
                    .ifPresent(
                        view -> {
                          currentStatus = Status.REFRESHING;

                          issuesLoader.prepareReset();
                          waitingForNextPage = false;
                          getServiceProvider().getService(IssueSelectionService.class)
                              .setSelectedIssue(null, SolnoTixIssuesTab.TEAM_VIEW, SelectionType.HARD);
                          view.setRefreshRunningState(true);
                          view.reloadTable();
                          updateStatus();
                        });
              });
    }
  }

  /**
   * The cancelled status is shown at once; onNextPageLoaded may later set it again when the
   * cancelled request reports back.
   */
  private void cancelRefresh() {
    currentStatus = Status.CANCELLED;
    updateStatus();
    Fluent.beginOnBackgroundThread()
        .thenAsync(
            in -> {
              cancellationObservable.cancel();
              return MoreFutures.immediateNull();
            });
  }

  /**
   * waitingForNextPage lets only one page request run at a time. onNextPageLoaded clears it, and
   * refreshIssues clears it before the table reloads. Each request gets its own
   * CancellationObservable, so a cancel reaches only the request in flight.
   */
  private void getNextPage() {
    if (waitingForNextPage) {
      return;
    }
    waitingForNextPage = true;
    cancellationObservable = new CancellationObservable();

    // A request made after a cancel counts as a refresh; an ongoing refresh keeps its status;
    // otherwise (e.g. after SUCCESS when more rows are needed) it becomes LOADING.
    if (currentStatus == Status.CANCELLED) {
      currentStatus = Status.REFRESHING;
    } else if (currentStatus != Status.REFRESHING) {
      currentStatus = Status.LOADING;
    }

    updateStatus();

    Fluent.beginOnBackgroundThread()
        .thenAsync(
            in -> {
              // Column order is set for the selected server type before the page loads, so the
              // model's columns match what the server returns.
              updateModelColumnState();
              // Reads the dropdown selection at run time and hands the loader this request's
              // CancellationObservable.
              issuesLoader.loadNextPage(
                  new IssuesLoaderSource(
                      dropdownPresenter.getSelectedSource().getConfiguredSource()),
                  this::onNextPageLoaded,
                  cancellationObservable);
              return MoreFutures.immediateNull();
            });
  }

  /**
   * Without a selected source, UnknownServerType is used both to record the server type and to
   * pick the column list.
   */
  private void updateModelColumnState() {
    var service = getServiceProvider().getService(IssuesViewStateService.class);
    var serverType =
        Optional.ofNullable(dropdownPresenter.getSelectedSource())
            .map(ConfiguredSourceRow::getServerType)
            .orElse(ServerType.UnknownServerType);

    service.setTeamViewServerType(serverType);

    getModel()
        .ifPresent(
            issueModel -> {
              var columnStates = service.getTeamViewColumnList(serverType);
              issueModel.setColumnsOrder(columnStates);
            });
  }

  /**
   * Runs on the main thread. An out-of-date result is dropped without touching waitingForNextPage,
   * since refreshIssues already cleared it during the reset that made the result stale.
   */
  private void onNextPageLoaded(IssuesLoaderResult pageLoadResult) {
    Fluent.beginOnMainThread()
        .then(
            (Runnable)
                () -> {
                  getView()
                      .ifPresent(
                          view -> {
                            if (pageLoadResult.isOutOfDate()) {
                              return;
                            }

                            waitingForNextPage = false;
                            lastRefreshedTime = Instant.now();
                            view.setRefreshRunningState(false);

                            // Error, cancelled and success each set their own status; only success
                            // updates the scan date, the columns and the shown sort state.
                            if (pageLoadResult.isError()) {
                              currentStatus = Status.ERROR;
                              errorMessage = pageLoadResult.getError();
                              errorCode = pageLoadResult.getErrorCode();
                            } else if (pageLoadResult.isCancelled()) {
                              currentStatus = Status.CANCELLED;
                              view.setCancelRefreshComplete();
                            } else {
                              currentStatus = Status.SUCCESS;
                              scanDateTime = pageLoadResult.getScanDate();
                              view.updateColumns(pageLoadResult.getColumns());
                              view.setSortState(
                                  getServiceProvider().getService(IssueSortService.class)
                                      .getLatestSortState(getTab()));
                            }

                            // The model receives every loaded issue, not only the new page, in all
                            // three outcomes.
                            getModel()
                                .ifPresent(
                                    model -> model.updateIssues(issuesLoader.getAllLoadedIssues()));

                            view.announceNewPageAvailable();

                            updateStatus();
                          });
                });
  }

  private RemoteIssue getIssue(Integer row) {
    return issuesLoader.getIssue(row);
  }

  private Boolean areMorePagesAvailable() {
    return issuesLoader.hasNextPage();
  }

  private Integer getRowCount() {
    return issuesLoader.getLoadedIssuesCount();
  }

  /**
   * Labels are suppliers evaluated on each updateStatus. For example, SUCCESS with 50 loaded of
   * 120 total formats TeamViewDisplayingIssuesStatus with 50 and 120. ERROR alone has an extra
   * link-text supplier.
   */
  private void populateStatusMap() {
    statusMap.put(
        Status.INFO_ADD_SERVER,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewInitialStatusAddServer"), true, () -> "", false));
    statusMap.put(
        Status.INFO_ADD_SOURCE,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewInitialStatusAddSource"), true, () -> "", false));
    statusMap.put(
        Status.INFO,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewInitialStatus"), true, () -> "", true));
    statusMap.put(
        Status.REFRESHING,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewTableRefreshingIssues"),
            true,
            () -> "",
            true));
    statusMap.put(
        Status.LOADING,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewTableLoadingMoreIssues"),
            true,
            () -> "",
            true));
    statusMap.put(
        Status.SUCCESS,
        new RemoteStatusModel(
            () ->
                MessageFormat.format(
                    Messages.getMessage("TeamViewDisplayingIssuesStatus"),
                    issuesLoader.getLoadedIssuesCount(),
                    issuesLoader.getTotalIssuesCount()),
            false,
            this::getScanDateTooltip,
            true));
    statusMap.put(
        Status.CANCELLED,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewCancelledStatus"), false, () -> "", true));
    statusMap.put(
        Status.ERROR,
        new RemoteStatusModel(
            () -> Messages.getMessage("TeamViewErrorStatusLink"), () -> Messages.getMessage("TeamViewErrorStatusClickRefresh"),
            false,
            () -> "",
            true));
  }

  private String getScanDateTooltip() {
    // Returns an empty tooltip until a successful load has supplied a scan date.
    if (scanDateTime == null) {
      return "";
    }
    return MessageFormat.format(
        Messages.getMessage("TeamViewScanDateToolTip"),
        ViewUtils.DATETIME_FORMATTER.format(scanDateTime));
  }

  /**
   * Column changes made while loading or refreshing are not saved; otherwise they are stored per
   * server type, with UnknownServerType when no source is selected.
   */
  @Override
  protected void updateColumnsList(List<IssuesColumnState> columnsList) {
    if (currentStatus == Status.LOADING || currentStatus == Status.REFRESHING) {
      return;
    }

    getServiceProvider()
        .getService(IssuesViewStateService.class)
        .setTeamViewColumnList(
            columnsList,
            Optional.ofNullable(dropdownPresenter.getSelectedSource())
                .map(ConfiguredSourceRow::getServerType)
                .orElse(ServerType.UnknownServerType));
  }

  @Override
  public void switchDetailsContent(SidePanelContentTypeEnum contentType) {
    getView().ifPresent(view -> view.switchDetailsContent(contentType));
  }

  /**
   * Keys statusMap and is passed to the view to choose the status icon.
   */
  public enum Status {
    INFO_ADD_SERVER,
    INFO_ADD_SOURCE,
    INFO,
    REFRESHING,
    LOADING,
    SUCCESS,
    CANCELLED,
    ERROR
  }
}
