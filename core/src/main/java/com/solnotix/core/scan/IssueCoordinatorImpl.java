package com.solnotix.core.scan;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.FilterInfo;
import com.solnotix.controller.services.analysis.FilterItem;
import com.solnotix.controller.services.analysis.GetResultsRequest;
import com.solnotix.controller.services.analysis.SortInfo;
import com.solnotix.controller.v1.services.analysis.GetResultsResponse;
import com.solnotix.core.controller.AnalysisService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.models.issues.tabs.strategies.IssuesTabStrategyProvider;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.IssueUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps, per issues tab, a map from system-separator file path to the issues that touch that file.
 * Each map is guarded by its own monitor and is rebuilt in full on every refresh.
 */
public class IssueCoordinatorImpl extends ProviderBase implements IssueCoordinator, PlugInStateProvider {
    private static final CSLogger logger = Logger.getLogger(IssueCoordinatorImpl.class.getName());

    // TODO Change these to regular Sets and use new instead of clear
    // Otherwise if the threads iterates when clear is called we have a big issue
    // also, why keep those local? why not just retrieve them from the local db?
    private final LinkedHashMultimap<String, Issue> codeAnalysisIssues = LinkedHashMultimap.create();
    private final LinkedHashMultimap<String, Issue> openSourceIssues = LinkedHashMultimap.create();
    private final LinkedHashMultimap<String, Issue> remoteIssues = LinkedHashMultimap.create();
    private final LinkedHashMultimap<String, Issue> localViewIssues = LinkedHashMultimap.create();

    // Marks whether it is allowed to run Issue reload requests in Manual mode.
    // This will be denied if:
    // a) Plug-in is still loading,
    // b) If a scan is currently running with the same type of a given Manual request.
    // E.g. when a Code Analysis scan is running, any new Issue reload from view mode change of SAST will be denied.
    // c) The last scan for that domain failed or was cancelled.
    private IssueCoordinator.IssueReloadState SASTAllowManualModeReload = IssueCoordinator.IssueReloadState.DENY_PLUGIN_LOADING;
    /**
     * Both flags start at DENY_PLUGIN_LOADING, so manual-mode reloads are refused until
     * setAllowManualModeIssueReload sets ALLOW. Every tab other than CODE_ANALYSIS shares this SCA
     * flag.
     */
    private IssueCoordinator.IssueReloadState SCAAllowManualModeReload = IssueCoordinator.IssueReloadState.DENY_PLUGIN_LOADING;
    private final IssuesTabStrategyProvider tabStrategyProvider;

    public IssueCoordinatorImpl(final @NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        tabStrategyProvider = serviceProvider.getService(IssuesTabStrategyProvider.class);
    }

    @Override
    @NotNull
    public ImmutableList<CodeEvent> getAllEvents(final String filepath) {
        final List<CodeEvent> allEvents = new ArrayList<>();
        // Normalized to match the keys written by addIssuesForFile.
        final String path = FilenameUtils.separatorsToSystem(filepath);
        final var tab = getServiceProvider().getService(IssueTabService.class).getActiveTab();
        final Set<Issue> issuesInFile = getIssuesInFile(path, tab);
        for (Issue issue : issuesInFile) {
            if (issue == null) {
                logger.warn(MessageFormat.format("Null issue in issues set for file: {0}", path));
                continue;
            }
            // check if the issue is hard selected (highlighted); selected and unselected SAST issues
            // both contribute their events located in this file
            IssueSelectionService issueSelectionService = getServiceProvider().getService(IssueSelectionService.class);
            // The hard selection is looked up for the issue's own tab, not the active tab.
            boolean isSelected = (issueSelectionService.getHardSelectedIssue(issue.getTab()) != null &&
                    StringUtils.equals(issueSelectionService.getHardSelectedIssue(issue.getTab()).getIssueId(), issue.getIssueId()));
            if (isSelected && (issue instanceof SASTIssue || issue instanceof RemoteIssue)) {
                SASTIssue sastIssue = IssueUtils.getAsSastIssue(issue);
                final List<CodeEvent> events = sastIssue.getEventsList();
                for (CodeEvent event : events) {
                    // Event paths are compared as exact strings against the system-separator form
                    // of the requested file. Only events located in this file are returned, even
                    // for an issue that spans several files.
                    if (StringUtils.equals(event.getFilePath(), path)) {
                        allEvents.add(event);
                    }
                }
            } else if (issue instanceof SASTIssue || issue instanceof RemoteIssue) {
                SASTIssue sastIssue = IssueUtils.getAsSastIssue(issue);
                final List<CodeEvent> events = sastIssue.getEventsList();
                for (CodeEvent event : events) {
                    if (StringUtils.equals(event.getFilePath(), path)) {
                        allEvents.add(event);
                    }
                }
            }
        }

        return ImmutableList.copyOf(allEvents);
    }

    @Override
    @NotNull
    public List<Issue> getAllIssues() {
        // Each map is locked on its own. The combined list is not one atomic snapshot, and
        // multi-file issues repeat as in getAllIssues(view).
        final ImmutableList.Builder<Issue> allIssues = ImmutableList.builder();
        synchronized (codeAnalysisIssues) {
            allIssues.addAll(codeAnalysisIssues.values());
        }
        synchronized (openSourceIssues) {
            allIssues.addAll(openSourceIssues.values());
        }
        synchronized (remoteIssues) {
            allIssues.addAll(remoteIssues.values()); // Team view
        }
        synchronized (localViewIssues) {
            allIssues.addAll(localViewIssues.values());
        }
        return allIssues.build();
    }

    @Override
    @NotNull
    public ListenableFuture<Void> resetAsync() {
        // Clears all four maps on the calling thread and returns an already completed future.
        synchronized (openSourceIssues) {
            openSourceIssues.clear();
        }
        synchronized (codeAnalysisIssues) {
            codeAnalysisIssues.clear();
        }
        synchronized (remoteIssues) {
            remoteIssues.clear();
        }
        synchronized (localViewIssues) {
            localViewIssues.clear();
        }
        return MoreFutures.immediateNull();
    }

    @Override
    @NotNull
    public List<Issue> getAllIssues(final @NotNull SolnoTixIssuesTab view) {
        // values() yields one entry per path/issue pair. An issue indexed under its main file and
        // other event files therefore appears once per file in this list.
        return getIssuesByType(view).values().asList();
    }

    //TODO Make sure everything accesses this instead of "setIssues" with its second variable maybe rename this to something better
    @Override
    public ListenableFuture<Void> setIssuesAsync(@NotNull List<? extends Issue> newIssues, @NotNull final SolnoTixIssuesTab tab) {
        // false keeps the current selection and its selection type across the refresh.
        return setIssueAndMarkers(newIssues, tab, false /* isScanModeChange */);
    }

    @Override
    public ListenableFuture<Void> setIssuesForScanModeChangeAsync(@NotNull List<? extends Issue> newIssues, @NotNull final SolnoTixIssuesTab tab) {
        // true clears the hard selection before the new issues are mapped.
        return setIssueAndMarkers(newIssues, tab, true /* isScanModeChange */);
    }

    private ListenableFuture<Void> setIssueAndMarkers(@NotNull List<? extends Issue> newIssues, @NotNull SolnoTixIssuesTab tab, boolean isScanModeChange) {
        final var editorService = getServiceProvider().getService(EditorService.class);
        // Order matters here. Paths are collected while the old issues are still mapped, then
        // markers on them are hidden. Only then are paths read from the refreshed map and markers
        // shown. Showing first would leave markers of vanished issues in place.
        return Fluent
                .beginOnBackgroundThread()
                .then((Supplier<Set<String>>) () -> refreshIssuesAndUpdateState(newIssues, tab, isScanModeChange))
                .thenAsync(paths -> editorService.hideMarkersAsync((Collection<String>) paths))
                .then((Supplier<Set<String>>) () -> getAllFilePaths(tab))
                .thenAsync(paths -> editorService.showMarkersAsync((Collection<String>) paths))
                .toFuture();
    }

    @Override
    public void updateEventMarkersInFileAsync(final @NotNull String filepath) {
        final EditorService editorService = getServiceProvider().getService(EditorService.class);
        // Hides and then redraws the markers of a single file. The chain's future is not returned,
        // so callers cannot wait on it.
        Fluent
                .beginOnBackgroundThread()
                .thenAsync(v -> editorService.hideMarkersAsync(filepath))
                .thenAsync(v -> editorService.showMarkersAsync(filepath));
    }

    @Override
    public ImmutableListMultimap<String, Issue> getIssuesForTab(final SolnoTixIssuesTab tab) {
        return getIssuesByType(tab);
    }

    /**
     * Run a new query to get all issues relevant for the specified tab. Will be run only if the tab
     * is one that can request issues from the controller.
     *
     * @param sortStateParam The sort state object to configure how to sort the issues in view. If null is passed, will
     *                       use the most recent config.
     * @param scanModeOfRequest The scan mode of the instance that spawned the request.
     * @param tab         Which tab to run the request on.
     * @return true if the issues were reloaded; false if the reload was skipped.
     */
    @Override
    public ListenableFuture<Boolean> requestReloadIssuesAsync(@Nullable final IssuesSortState sortStateParam,
                                                              @NotNull final ScanMode scanModeOfRequest,
                                                              @NotNull final SolnoTixIssuesTab tab) {

        // Get the current scan mode on the tab. The scan mode of the instance that spawned the
        // request needs to match or we ignore the request.
        final IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
        final ScanMode scanModeOfView = issuesViewStateService.getScanMode(tab);

        // Only proceed with the view reload if the issue load request was issued from the current view, otherwise drop it
        if (scanModeOfRequest != scanModeOfView) {
            return Futures.immediateFuture(false);
        }

        return requestReloadIssuesAsync(sortStateParam, tab);
    }

    /**
     * Run a new query to get all issues relevant for the specified tab. Will be run only if the tab
     * is one that can request issues from the controller.
     *
     * @param sortStateParam The sort state object to configure how to sort the issues in view. If null is passed, will
     *                       use the most recent config.
     * @param tab         Which tab to run the request on.
     * @return true if the issues were reloaded; false if the reload was skipped.
     */
    @Override
    public ListenableFuture<Boolean> requestReloadIssuesAsync(@Nullable final IssuesSortState sortStateParam,
                                                              @NotNull final SolnoTixIssuesTab tab) {
        // If the tab is one of those we expect to load from DB, skip this
        if (tab == SolnoTixIssuesTab.TEAM_VIEW || tab == SolnoTixIssuesTab.LOCAL_VIEW) {
            // These tabs never query the controller here, yet they report true as if reloaded.
            return Futures.immediateFuture(true);
        }

        final IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);

        // Get the current scan mode. If we are not currently in "AUTO" then there are cases when we
        // need to not reload the issues.
        final ScanMode scanMode = issuesViewStateService.getScanMode(tab);

        // Special case handling, when in manual mode check if it's allowed to reload issues
        final IssueCoordinator.IssueReloadState allowIssueReload = tab == SolnoTixIssuesTab.CODE_ANALYSIS ? SASTAllowManualModeReload : SCAAllowManualModeReload;
        if (scanMode == ScanMode.MANUAL &&
                allowIssueReload != IssueCoordinator.IssueReloadState.ALLOW) {
            // ALLOW cannot reach this block. The default branch only applies to another enum value
            // and logs an empty reason.
            String reason = "";
            switch (allowIssueReload) {
                case DENY_PLUGIN_LOADING:
                    reason = "the plug-in is still loading";
                    break;
                case DENY_SCAN_RUNNING:
                    reason = "a scan of that type is already running";
                    break;
                case DENY_LAST_SCAN_ERRORED:
                    reason = "the last scan for that domain failed or was cancelled and the user has not requested to view old issues";
                    break;
                default:
                    break;
            }
            logger.debug(MessageFormat.format("Prevented issue reload for tab {0} because {1}.", tab, reason));
            return Futures.immediateFuture(false);
        }

        final IssuesSortState sortState = sortStateParam != null ? sortStateParam : getServiceProvider().getService(IssueSortService.class).getLatestSortState(tab);

        String userSearchString; /* The string the user can optionally enter in the filter search box */
        FilterItem.FilterType scope; /* Indicates if the view is set to "Whole Project" or "Current file". */
        // It stays empty unless the scope is FileScope, so the scope filter item then carries an
        // empty value.
        String editorFile = ""; /* Only used if scope == FileScope */

        // Pick the user search scope and file scope values to use for this view.
        if (tab == SolnoTixIssuesTab.CODE_ANALYSIS) {
            userSearchString = issuesViewStateService.getSASTUserSearchString();
            if (scanMode == ScanMode.AUTO) {
                scope = issuesViewStateService.getSASTIssuesViewAutoScope();
            } else if (scanMode == ScanMode.MANUAL) {
                scope = issuesViewStateService.getSASTIssuesViewManualScope();
            } else {
                // Any mode that is neither AUTO nor MANUAL, such as REMOTE, uses the remote scope.
                scope = issuesViewStateService.getSASTIssuesViewRemoteScope();
            }
            // The current editor file is only needed when filtering by file
            if (scope == FilterItem.FilterType.FileScope) {
                editorFile = getServiceProvider().getService(EditorService.class).getCurrentEditorFile();
            }
        } else {
            userSearchString = issuesViewStateService.getSCAUserSearchString();

            // SCA requests are not restricted by a scope
            scope = FilterItem.FilterType.UnspecifiedFilterType;
        }

        logger.debug(MessageFormat.format("Requesting issues matching the following filters:\t" +
                "Scan mode: {0}\t| User search string: {1}\t| " +
                "Issue scope: {2}\t| Editor file: {3}", scanMode, userSearchString, scope, editorFile));

        // REMOTE filters on Source and every other mode filters on ScanSource. The value in both
        // cases is scanMode.mode.
        final FilterItem.FilterType filterType = (scanMode == ScanMode.REMOTE) ? FilterItem.FilterType.Source : FilterItem.FilterType.ScanSource;
        final FilterInfo.Builder filterInfoBuilder = FilterInfo.newBuilder().
                addFilterItems(createFilterItem(filterType, scanMode.mode)).
                addFilterItems(createFilterItem(FilterItem.FilterType.AnyFilter, userSearchString)).
                addFilterItems(createFilterItem(scope, editorFile));

        final AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
        final SortInfo.SortField sortField;
        SortInfo.SortField sortFieldTemp = SortInfo.SortField.UnspecifiedSort;
        final String pluginSortField = sortState.sortField();

        // An empty sort field means the default Impact sort. A non-empty name that matches no
        // column maps to UnspecifiedSort.
        if ("".equals(pluginSortField)) {
            // If default sort used, sort by impact
            sortFieldTemp = SortInfo.SortField.Impact;
        } else if (IssuesModelImpl.COLUMN_TYPE.equals(pluginSortField) || IssuesModelImpl.SCA_COLUMN_TYPE.equals(pluginSortField)) {
            // Sort field can be either "SAST Type" or "SCA Type" at the point -> handling same here both -> "Type"
            sortFieldTemp = SortInfo.SortField.Type;
        } else if (IssuesModelImpl.COLUMN_LOCATION.equals(pluginSortField)) {
            sortFieldTemp = SortInfo.SortField.FilePath;
        } else if (IssuesModelImpl.COLUMN_FIRST_DETECTED.equals(pluginSortField)) {
            sortFieldTemp = SortInfo.SortField.FirstDetected;
        } else if (IssuesModelImpl.COLUMN_DISMISSED_ON.equals(pluginSortField)) {
            sortFieldTemp = SortInfo.SortField.DismissedOn;
        }
        sortField = sortFieldTemp;

        final SortInfo.Builder sortInfoBuilder = SortInfo.newBuilder();
        sortInfoBuilder.setSortField(sortField);
        sortInfoBuilder.setSortOrder(sortState.isAscending() ? SortInfo.SortOrder.Ascending : SortInfo.SortOrder.Descending);

        final GetResultsRequest request = GetResultsRequest.newBuilder()
                .setContextId(contextId)
                .setSort(sortInfoBuilder)
                .setFilter(filterInfoBuilder)
                .build();
        final Optional<AnalysisService> analysisServiceOpt = getServiceProvider().getService(ControllerClientService.class).getAnalysisService();
        // With no analysis service, the iterator is empty and the issue list is empty.
        // setIssuesAsync then clears the tab's issues, fires the warning-message notification, and
        // the future still completes with true.
        final Iterator<GetResultsResponse> results = analysisServiceOpt
                .map(analysisService -> analysisService.getResults(request))
                .orElseGet(Collections::emptyIterator);

        // Only issues whose tool domain is one of the tab strategy's domains are kept.
        final ImmutableList<Issue> issuesList = getIssuesAsList(results, tabStrategyProvider.get(tab).getDomains());
        logger.debug(MessageFormat.format("Got {0} total issues for tab {1}.", Integer.toString(issuesList.size()), tab));
        return Fluent.begin(setIssuesAsync(issuesList, tab)).thenAsync(ignored -> Futures.immediateFuture(true)).toFuture();
    }

    @Override
    public void setAllowManualModeIssueReload(@NotNull final IssueCoordinator.IssueReloadState allowIssueReload, @NotNull final SolnoTixIssuesTab tab) {
        // Any tab other than CODE_ANALYSIS writes the shared SCA flag, matching how
        // requestReloadIssuesAsync reads it.
        if (tab == SolnoTixIssuesTab.CODE_ANALYSIS) {
            SASTAllowManualModeReload = allowIssueReload;
        } else {
            SCAAllowManualModeReload = allowIssueReload;
        }
    }

    @Override
    public Set<String> getAllFilePaths(@NotNull final SolnoTixIssuesTab tab) {
        // Returns a copy, so the caller's set does not change with later refreshes. It includes
        // every event path, not only main paths. Tabs not listed here yield an empty set.
        if (tab == SolnoTixIssuesTab.CODE_ANALYSIS) {
            synchronized (codeAnalysisIssues) {
                return new HashSet<>(codeAnalysisIssues.keySet());
            }
        } else if (tab == SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS) {
            synchronized (openSourceIssues) {
                return new HashSet<>(openSourceIssues.keySet());
            }
        } else if (tab == SolnoTixIssuesTab.TEAM_VIEW) {
            synchronized (remoteIssues) {
                return new HashSet<>(remoteIssues.keySet());
            }
        } else if (tab == SolnoTixIssuesTab.LOCAL_VIEW) {
            synchronized (localViewIssues) {
                return new HashSet<>(localViewIssues.keySet());
            }
        }
        return Collections.emptySet();
    }

    @Override
    public void updateIssueLineNumberAsync(final @NotNull List<Issue> issues) {
        // The CODE_ANALYSIS presenter is expected to be a SASTIssuesViewPresenter. A missing
        // presenter skips the update.
        final SASTIssuesViewPresenter presenter = (SASTIssuesViewPresenter)
                getIssuesViewPresenterForTab(SolnoTixIssuesTab.CODE_ANALYSIS);
        if (presenter != null) {
            Fluent.beginOnBackgroundThread().thenAsync(v -> {
                presenter.updateIssueLineNumber(issues);
                return Futures.immediateVoidFuture();
            });
        }
    }

    /**
     * Updates the line numbers of the given events in the contributing detail view on a background thread.
     */
    @Override
    public void updateEventLineNumberAsync(final @NotNull List<CodeEvent> events) {
        Threading.runOnBackgroundThreadAsync(
                v -> {
                    getContributingDetailPresenter().updateEventsLineNumbers(events);
                    return MoreFutures.immediateNull();
                });
    }

    /*
     * Ensure the view shows and hides appropriate issues given a project open or
     * close state
     */
    @Override
    public void updateOnProjectOpen(final boolean projectOpen) {
        final AbstractIssuesViewPresenter sastPresenter = getIssuesViewPresenterForTab(SolnoTixIssuesTab.CODE_ANALYSIS);
        final AbstractIssuesViewPresenter scaPresenter = getIssuesViewPresenterForTab(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS);
        // Project close shall clear the view
        final List< Issue > sastIssues = projectOpen ? getAllIssues(SolnoTixIssuesTab.CODE_ANALYSIS) : Collections.emptyList();
        final List< Issue > scaIssues = projectOpen ? getAllIssues(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS) : Collections.emptyList();
        if (sastPresenter != null) {
            sastPresenter.updateIssues(sastIssues);
        }
        if (scaPresenter != null) {
            scaPresenter.updateIssues(scaIssues);
        }
    }

    /**
     * Synchronized on this, so refreshes for different tabs run one at a time. getAllIssuesPaths
     * must run before clearIssues because it reads the tab's old issues. The new selection is
     * matched by id among the new issues only. If the selected issue is absent, the selection
     * becomes null.
     */
    @NotNull
    private synchronized Set<String> refreshIssuesAndUpdateState(
            @NotNull List<? extends Issue> newIssues,
            @NotNull SolnoTixIssuesTab tab,
            boolean isScanModeChange) {

        // get all files from removed and added issues
        Set<String> allPaths = getAllIssuesPaths(newIssues, tab);
        // clear local references of the tab's issues.
        clearIssues(tab);
        // if current selected issue is != null then get the issueID, else use an empty id
        IssueSelectionState selectionState = handleSelectionState(tab, isScanModeChange);
        Issue selectedIssue = addIssuesToMappingsAndFindSelected(newIssues, tab, selectionState);
        updateSelectedIssue(selectedIssue, tab, isScanModeChange, selectionState.issueSelectionService());
        updateEditor(newIssues, tab);
        notifyStateChangeIfEmpty(newIssues);
        return allPaths;
    }

    /**
     * Returns the event file paths of every issue the tab held before this refresh, plus those of
     * every new issue. removedIssues itself is never reduced, so an issue that stays still
     * contributes its paths. For example, old {X in A.java} and new {Y in B.java} give {A.java,
     * B.java}. The caller hides markers on all of these paths.
     */
    private Set<String> getAllIssuesPaths(
            @NotNull List<? extends Issue> newIssues,
            @NotNull SolnoTixIssuesTab tab) {
        // Copy current issues as we have to remove the newly retrieved ones from them
        LinkedHashSet<Issue> removedIssues = new LinkedHashSet<>(getAllIssues(tab));
        LinkedHashSet<Issue> addedIssues = new LinkedHashSet<>(newIssues);
        // Get the difference between the two arrays in the form of extra / deleted issues from the new dataset.
        removedIssues.forEach(addedIssues::remove);
        Set<String> allPaths = new HashSet<>();
        for (Issue removed : removedIssues) {
            allPaths.addAll(IssueUtils.getEventFilePathsFromIssue(removed));
        }
        for (Issue added : newIssues) {
            allPaths.addAll(IssueUtils.getEventFilePathsFromIssue(added));
        }
        return allPaths;
    }

    private IssueSelectionState handleSelectionState(
            @NotNull SolnoTixIssuesTab tab,
            boolean isScanModeChange) {
        IssueSelectionService issueSelectionService = getServiceProvider().getService(IssueSelectionService.class);
        // On a scan mode change the old selection cannot carry over. The hard selection and cached
        // event are cleared, and no new issue will be reselected.
        if (isScanModeChange) {
            // Clear the hard selection
            issueSelectionService.setSelectedIssue(null, tab, SelectionType.HARD);
            // Update current selected event
            getServiceProvider().getService(EventSelectionService.class).updateCachedSelectedEvent(null);
            return new IssueSelectionState(issueSelectionService, null, "");
        } else {
            Issue currentSelectedIssue = issueSelectionService.getSelectedIssue(tab);
            String selectedIssueId = currentSelectedIssue == null ? "" : currentSelectedIssue.getIssueId();
            return new IssueSelectionState(issueSelectionService, currentSelectedIssue, selectedIssueId);
        }
    }

    private Issue addIssuesToMappingsAndFindSelected(
            @NotNull List<? extends Issue> newIssues,
            @NotNull SolnoTixIssuesTab tab,
            @NotNull  IssueSelectionState selectionState) {
        Issue selectedIssue = null;
        for (Issue issue : newIssues) {
            // An issue is stored under its main or first-occurrence path and under every event
            // path. LinkedHashMultimap is a set multimap, so a path/issue pair that is already
            // present is not added twice.
            String path = issue.getMainEventOrFirstOccurrenceFilePath();
            // When currentSelectedIssue is null, nothing matches, whatever the id. This covers
            // scan mode changes and the case where nothing was selected.
            if (selectionState.currentSelectedIssue() != null &&
                    issue.getIssueId().equals(selectionState.selectedIssueId())) {
                selectedIssue = issue;
            }
            addIssuesForFile(path, issue, tab);
            if (issue instanceof SASTIssue || issue instanceof RemoteIssue) {
                SASTIssue sastIssue = IssueUtils.getAsSastIssue(issue);
                // Copies the occurrence index from the previously selected object onto its
                // reloaded counterpart, so the chosen occurrence survives a reload.
                if (selectedIssue == issue) {
                    setSelectedOccurrence(sastIssue, selectionState.currentSelectedIssue());
                }
                sastIssue.getEventsList().forEach(evt -> addIssuesForFile(evt.getFilePath(), issue, tab));
            }
        }
        return selectedIssue;
    }

    private void setSelectedOccurrence(
            @NotNull SASTIssue sastIssue,
            @Nullable Issue currentSelectedIssue) {
        // Only a previous SAST or remote selection carries an occurrence index.
        if (currentSelectedIssue instanceof SASTIssue || currentSelectedIssue instanceof RemoteIssue) {
            SASTIssue selectedSastIssue = IssueUtils.getAsSastIssue(currentSelectedIssue);
            int selectedOccurrenceIndex = selectedSastIssue.getSelectedOccurrenceIndex();
            sastIssue.setSelectedOccurrence(selectedOccurrenceIndex);
        }
    }

    private void updateSelectedIssue(
            @Nullable Issue selectedIssue,
            @NotNull SolnoTixIssuesTab tab,
            boolean isScanModeChange,
            @NotNull IssueSelectionService issueSelectionService) {
        // A scan mode change always sets a HARD selection, which is null here. Otherwise the
        // previous selection type is kept for the reloaded issue.
        SelectionType selectionType = isScanModeChange
                ? SelectionType.HARD
                : issueSelectionService.getIssueSelectionState(tab).getSelectionType();
        issueSelectionService.setSelectedIssue(selectedIssue, tab, selectionType);
    }

    private void updateEditor(
            @NotNull List<? extends Issue> newIssues,
            @NotNull SolnoTixIssuesTab tab) {
        // The maps are updated even while no project is open; only the view update is skipped.
        if (getServiceProvider().getService(EditorService.class).isProjectOpen()) {
            final AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTab(tab);
            if (presenter != null) {
                presenter.updateIssues(newIssues);
            }
        }
    }

    private void notifyStateChangeIfEmpty(@NotNull List<? extends Issue> newIssues) {
        // An empty result triggers a warning-message state update.
        if (newIssues.isEmpty()) {
            getServiceProvider().getService(PluginStateService.class).notifyListenersOfStateChange(PluginStateService.PluginStateTypeEnum.UPDATE_WARNING_MSG);
        }
    }

    /**
     * Returns an immutable copy taken under the map's lock, so callers can iterate it without
     * holding the lock. LOCAL_VIEW and any other tab fall to the default branch, as in clearIssues
     * and addIssuesForFile.
     */
    private ImmutableListMultimap<String, Issue> getIssuesByType(final SolnoTixIssuesTab type) {
        switch (type) {
            case CODE_ANALYSIS:
                synchronized (codeAnalysisIssues) {
                    return ImmutableListMultimap.copyOf(codeAnalysisIssues);
                }
            case OPEN_SOURCE_ANALYSIS:
                synchronized (openSourceIssues) {
                    return ImmutableListMultimap.copyOf(openSourceIssues);
                }
            case TEAM_VIEW: {
                synchronized (remoteIssues) { // Team view
                    return ImmutableListMultimap.copyOf(remoteIssues);
                }
            }
            default:
                synchronized (localViewIssues) {
                    return ImmutableListMultimap.copyOf(localViewIssues);
                }
        }
    }

    private FilterItem createFilterItem(final FilterItem.FilterType filterType, final String filterValue) {
        return FilterItem.newBuilder().setType(filterType).setFilterValue(filterValue).build();
    }

    private ImmutableList<Issue> getIssuesAsList(final Iterator<GetResultsResponse> results,
                                                 final @NotNull List<Domain> domains) {
        final ImmutableList.Builder<Issue> issues = ImmutableList.builder();
        // All responses are drained before any issue is set, so the view is updated once with the
        // full result.
        while (results.hasNext()) {
            final GetResultsResponse result = results.next();
            final List<com.solnotix.controller.v1.services.analysis.Issue> controllerIssues = result.getIssuesList();
            for (com.solnotix.controller.v1.services.analysis.Issue controllerIssue : controllerIssues) {
                if (issueMatchesDomain(controllerIssue, domains)) {
                    issues.add(IssueFactory.create(controllerIssue));
                }
            }
        }
        return issues.build();
    }

    private boolean issueMatchesDomain(final com.solnotix.controller.v1.services.analysis.Issue controllerIssue, final List<Domain> domains) {
        for (Domain domain : domains) {
            if (controllerIssue.getTool().getToolDomain() == domain.getDomainType()) {
                return true;
            }
        }
        return false;
    }

    private Set<Issue> getIssuesInFile(final String filepath, final SolnoTixIssuesTab tab) {
        final String path = FilenameUtils.separatorsToSystem(filepath);
        final Set<Issue> setCopy = new LinkedHashSet<>();
        // A null tab gives an empty set. Unlike clearIssues and addIssuesForFile, a tab not listed
        // also gives an empty set rather than the local view.
        if (tab == null) {
            return setCopy;
        }
        switch (tab) {
            case CODE_ANALYSIS:
                synchronized (codeAnalysisIssues) {
                    // Multimap.get returns an empty set for an unknown path, never null. The copy
                    // lets callers iterate after the lock is released.
                    final Set<Issue> issuesForFile = codeAnalysisIssues.get(path);
                    setCopy.addAll(issuesForFile);
                }
                break;
            case OPEN_SOURCE_ANALYSIS:
                synchronized (openSourceIssues) {
                    final Set<Issue> issuesForFile = openSourceIssues.get(path);
                    setCopy.addAll(issuesForFile);
                }
                break;
            case LOCAL_VIEW:
                synchronized (localViewIssues) {
                    final Set<Issue> issuesForFile = localViewIssues.get(path);
                    setCopy.addAll(issuesForFile);
                }
                break;
            case TEAM_VIEW:
                synchronized (remoteIssues) {
                    final Set<Issue> issuesForFile = remoteIssues.get(path);
                    setCopy.addAll(issuesForFile);
                }
                break;
            default:
                break;
        }

        return setCopy;

    }

    private void clearIssues(@NotNull SolnoTixIssuesTab tab) {
        switch (tab) {
            case CODE_ANALYSIS:
                synchronized (codeAnalysisIssues) {
                    codeAnalysisIssues.clear();
                }
                break;
            case OPEN_SOURCE_ANALYSIS:
                synchronized (openSourceIssues) {
                    openSourceIssues.clear();
                }
                break;
            case TEAM_VIEW:
                synchronized (remoteIssues) {
                    remoteIssues.clear();
                }
                break;
            default:
                synchronized (localViewIssues) {
                    localViewIssues.clear();
                }
                break;
        }
    }

    private void addIssuesForFile(final String filepath, final Issue issue, @NotNull final SolnoTixIssuesTab tab) {
        // Keys are stored in system-separator form so lookups from getAllEvents and
        // getIssuesInFile match regardless of the incoming separator style.
        String path = FilenameUtils.separatorsToSystem(filepath);
        switch (tab) {
            case CODE_ANALYSIS:
                synchronized (codeAnalysisIssues) {
                    codeAnalysisIssues.put(path, issue);
                }
                break;
            case OPEN_SOURCE_ANALYSIS:
                synchronized (openSourceIssues) {
                    openSourceIssues.put(path, issue);
                }
                break;
            case TEAM_VIEW:
                synchronized (remoteIssues) {
                    remoteIssues.put(path, issue);
                }
                break;
            default:
                synchronized (localViewIssues) {
                    localViewIssues.put(path, issue);
                }
                break;
        }
    }

    private ContributingDetailViewPresenter getContributingDetailPresenter() {
        return getServiceProvider().getService(ContributingDetailPresenterProvider.class).getContributingDetailViewPresenter();
    }

    @Nullable
    private AbstractIssuesViewPresenter getIssuesViewPresenterForTab(final SolnoTixIssuesTab view) {
        return getServiceProvider()
                .getService(IssuesPresenterProvider.class)
                .getIssuesViewPresenterForTab(view);
    }

    /**
     * Selection as read before the tab's maps are rebuilt; the id is empty when nothing is
     * selected.
     */
    private record IssueSelectionState(@NotNull IssueSelectionService issueSelectionService, @Nullable Issue currentSelectedIssue, @NotNull String selectedIssueId) {
    }
}
