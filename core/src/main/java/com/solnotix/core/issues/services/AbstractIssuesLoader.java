/*
 * Loads issue pages on a background thread in three stages. The first stage picks a filter model:
 * it fetches one for a configured source or a config source, or reuses the cached one. The second
 * builds a GetIssuesListRequest with sort, page selection, source, active file, diff info, search
 * text and the first named filter, then sends it. The third turns the response into RemoteIssue
 * rows appended to cachedIssues, plus column models. Subclasses supply the conversion, sort state,
 * search string and source and diff details. Calling prepareReset makes the next request ask for a
 * Reset page; reset starts false, so without that call requests ask for Next.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.v1.services.issues.ColumnInfo;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.GetIssuesListRequest;
import com.solnotix.controller.v1.services.issues.GetIssuesListResponse;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.controller.v1.services.issues.PageControl;
import com.solnotix.controller.v1.services.issues.SortControl;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.models.converters.scan.ScanModeConverter;
import com.solnotix.core.models.converters.scan.ScanTypeConverter;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.tabs.strategies.TableColumnsProvider;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.utils.TimeUtils;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Pages issues from the issues service into a shared cache. Each request is stamped with its start
 * time, and any stage that sees a later stamp gives up, so only the newest request can change the
 * cache.
 */
public abstract class AbstractIssuesLoader implements IssuesLoader {

    private final ServiceProvider serviceProvider;
    protected final TableColumnsProvider tableColumnsProvider;
    /**
     * Starts as an empty mutable list. prepareReset and cancelAndReturn replace it with a new list
     * rather than clearing it, and each successful page appends to it. getAllLoadedIssues returns
     * this same list.
     */
    protected final AtomicReference<List<RemoteIssue>> cachedIssues = new AtomicReference<>(new ArrayList<>());
    /**
     * Null until a non-empty filter model has been used. While it is null, a load with no source
     * still reaches the filter stage's fetch branch.
     */
    protected final AtomicReference<RemoteFilterModel> cacheIssueFilters = new AtomicReference<>();
    /**
     * Set to construction time, so the first request is always at least as new. Only a strictly
     * later stamp marks a request stale, so two requests stamped with the same instant both count
     * as current.
     */
    private final AtomicReference<Instant> mostRecentRequest = new AtomicReference<>(Instant.now());
    /**
     * False by default. prepareReset sets it true, and any failure, cancellation or error response
     * sets it false.
     */
    protected boolean hasNext;
    protected int totalIssuesCount;
    /**
     * Set by prepareReset and consumed by the next request built in loadMoreIssues.
     */
    protected boolean reset;

    public AbstractIssuesLoader(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
        this.tableColumnsProvider = serviceProvider.getService(TableColumnsProvider.class);
    }

    /**
     * Out-of-range rows return null instead of throwing.
     */
    public RemoteIssue getIssue(Integer row) {
        if (row < 0 || row >= cachedIssues.get().size()) {
            return null;
        }
        return cachedIssues.get().get(row);
    }

    public boolean hasNextPage() {
        return hasNext;
    }

    public int getLoadedIssuesCount() {
        return cachedIssues.get().size();
    }

    @Override
    public void loadNextPage(IssuesLoaderSource issueLoaderSource, Consumer<IssuesLoaderResult> onPageLoaded, CancellationObservable cancellationObservable) {
        // The stamp is stored before any async work starts, so an earlier request still in flight
        // sees itself superseded at its next stage check.
        var timeOfRequest = Instant.now();
        mostRecentRequest.set(timeOfRequest);

        // Cancellation is polled through the supplier at each stage rather than stopping the
        // chain.
        MoreFutures.addCallback(loadMoreIssues(issueLoaderSource, cancellationObservable::cancelled, timeOfRequest), new FutureCallback<>() {
            @Override
            public void onSuccess(IssuesLoaderResult result) {
                // Every completed result goes to the consumer unchanged, including the OUT_OF_DATE
                // and CANCELLED statuses from the last stage.
                onPageLoaded.accept(result);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                // A failed filter fetch or issue request ends the load as an error, unless a newer
                // request has taken over.
                if (mostRecentRequest.get().isAfter(timeOfRequest)) {
                    onPageLoaded.accept(new IssuesLoaderResult(IssuesLoaderResult.LoadResultStatus.OUT_OF_DATE));
                } else {
                    hasNext = false;
                    totalIssuesCount = 0;
                    // String.valueOf turns a null exception message into the text "null", so the
                    // error result never gets a null string.
                    onPageLoaded.accept(new IssuesLoaderResult(String.valueOf(t.getMessage())));
                }
            }
        });
    }

    @Override
    public void loadNextPage(ScanType scanType, boolean supportsDiffing, ScanModeV2 scanMode, Consumer<IssuesLoaderResult> onPageLoaded, CancellationObservable cancellationObservable) {
        // Both the scan type and the mode are converted back to the controller's enums before a
        // config source can be built.
        var converter = new ScanTypeConverter();
        ScanConfig.ScanType.Type controllerScanType = converter.convertBack(scanType);
        FileScanInfo.Source controllerScanMode = new ScanModeConverter().convertBack(scanMode);

        // If either conversion yields null, nothing is requested and onPageLoaded is never called.
        if (controllerScanType != null && controllerScanMode != null) {
            // The scan type's toString becomes the config name, with the diffing flag and the
            // converted mode as the source.
            var issuesLoaderSource = new IssuesLoaderSource(
                    ConfigSource.newBuilder().setScanType(ScanConfig.ScanType.newBuilder().setType(controllerScanType).setName(scanType.toString()).setSupportsDiffing(supportsDiffing).build())
                            .setSource(controllerScanMode)
                            .build()
            );
            loadNextPage(issuesLoaderSource, onPageLoaded, cancellationObservable);
        }
    }

    @Override
    public void prepareReset() {
        // A new list is installed, so a list handed out earlier by getAllLoadedIssues keeps its
        // old rows. Clearing the filter cache makes the next load fetch filters again.
        cachedIssues.set(new ArrayList<>());
        cacheIssueFilters.set(null);
        totalIssuesCount = 0;
        reset = true;
        // Set true so callers checking hasNextPage will ask for the first page after a reset.
        hasNext = true;
    }

    public int getTotalIssuesCount() {
        return totalIssuesCount;
    }

    @Override
    public Collection<RemoteIssue> getAllLoadedIssues() {
        return cachedIssues.get();
    }

    /**
     * Called only on a successful response, once per page. The returned rows are appended to the
     * cache in the order given.
     */
    protected abstract List<RemoteIssue> convertIssueListItemsToIssues(List<IssueListItem> issueListItems, IssuesLoaderSource issueLoaderSource);

    /**
     * May return null. The request is then descending and has no sort field.
     */
    protected abstract IssuesSortState getSortState();

    /**
     * A null or empty string adds no search value to the request.
     */
    protected abstract String getUserSearchString();

    /**
     * Called before the active file path is set. addDiffInfoToLoadIssuesRequest is called after
     * it, and the search text and filter are added after both.
     */
    protected abstract void addSourceToLoadIssuesRequest(GetIssuesListRequest.Builder requestBuilder, IssuesLoaderSource issueLoaderSource);

    protected abstract void addDiffInfoToLoadIssuesRequest(GetIssuesListRequest.Builder requestBuilder, IssuesLoaderSource issueLoaderSource);

    /**
     * Unlike OUT_OF_DATE, cancellation empties the cache and reports no further pages.
     */
    protected IssuesLoaderResult cancelAndReturn() {
        // Also used from the last stage of loadMoreIssues when the supplier reports cancellation.
        cachedIssues.set(new ArrayList<>());
        hasNext = false;
        totalIssuesCount = 0;
        return new IssuesLoaderResult(IssuesLoaderResult.LoadResultStatus.CANCELLED);
    }

    @NotNull
    private ListenableFuture<IssuesLoaderResult> loadMoreIssues(IssuesLoaderSource issueLoaderSource, Supplier<Boolean> cancelledSupplier, Instant timeOfRequest) {
        // Each stage runs after the previous one's future completes. A null filter model or null
        // response flows on to the next stage instead of failing the chain.
        return Fluent.beginOnBackgroundThread()
                .<RemoteFilterModel>thenAsync(unused -> {
                    // A request already cancelled or superseded skips the filter fetch. The later
                    // stages see the same condition and end with OUT_OF_DATE or CANCELLED.
                    if (cancelledSupplier.get() || mostRecentRequest.get().isAfter(timeOfRequest)) {
                        // The filter model is null here, so the next stage skips filtering. Its
                        // own checks then return a null response.
                        return Futures.immediateFuture(null);
                    } else if (issueLoaderSource.hasConfiguredSource() || issueLoaderSource.hasConfigSource() || cacheIssueFilters.get() == null) {
                        if (issueLoaderSource.hasConfiguredSource()) {
                            // A configured source takes precedence when both kinds of source are
                            // present.
                            return getServiceProvider().getService(IssueFilterService.class).getIssueFiltersAsync(issueLoaderSource.getConfiguredSource());
                        } else if (issueLoaderSource.hasConfigSource()) {
                            return getServiceProvider().getService(IssueFilterService.class).getLocalIssueFiltersAsync(issueLoaderSource.getConfigSource());
                        }
                    } else {
                        // Reached only when there is no source of either kind and a filter model
                        // is already cached.
                        return Futures.immediateFuture(cacheIssueFilters.get());
                    }
                    return Futures.immediateFuture(null);
                })
                .<GetIssuesListResponse>thenAsync(filterModel -> {
                    // orElse(null) turns a missing service into the null checked just below.
                    IssuesService issueService = getServiceProvider()
                            .getService(ControllerClientService.class)
                            .getIssuesService()
                            .orElse(null);
                    // Checked again because the filter fetch may have taken time. A missing issue
                    // service yields a null response, reported below as an error.
                    if (cancelledSupplier.get() || mostRecentRequest.get().isAfter(timeOfRequest) || issueService == null) {
                        return Futures.immediateFuture(null);
                    }

                    IssuesSortState sortState = getSortState();
                    // With no sort state, the request is descending and has no sort field.
                    SortControl.SortOrder order = sortState != null && sortState.isAscending() ? SortControl.SortOrder.Ascending : SortControl.SortOrder.Descending;
                    SortControl.Builder sortControlBuilder = SortControl.newBuilder()
                            .setSortDirection(order);
                    if (sortState != null) {
                        sortControlBuilder.setSortField(sortState.sortField());
                    }

                    // The page selection is read here, after the filter stage, so a prepareReset
                    // made before this point still makes this request a Reset.
                    PageControl.Selection selection = reset ? PageControl.Selection.Reset : PageControl.Selection.Next;

                    // Cleared as soon as the request is built, so later pages ask for Next even if
                    // this request fails.
                    reset = false;

                    // Each request carries the current analysis context id, read fresh on every
                    // page.
                    AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
                    var requestBuilder = GetIssuesListRequest.newBuilder()
                            .setContextId(contextId)
                            .setPage(PageControl.newBuilder().setSelection(selection).build())
                            .setSortControl(sortControlBuilder.build());

                    this.addSourceToLoadIssuesRequest(requestBuilder, issueLoaderSource);

                    // With an automatic source, send the file open in the editor along with the request
                    if (issueLoaderSource.getConfigSource().getSource() == FileScanInfo.Source.Auto) {
                        // serviceProvider is the same object getServiceProvider returns. If no
                        // file is open, the active file path is left unset.
                        EditorService editorService = serviceProvider.getService(EditorService.class);
                        Resource currentResource = editorService.getCurrentEditorFileResource();
                        if (currentResource != null) {
                            requestBuilder.setActiveFilePath(currentResource.getAbsolutePath());
                        }
                    }

                    this.addDiffInfoToLoadIssuesRequest(requestBuilder, issueLoaderSource);

                    // Asked for on every page, so a search change between pages takes effect on
                    // the next page.
                    String userSearchString = getUserSearchString();
                    if (!Strings.isNullOrEmpty(userSearchString)) {
                        requestBuilder.setSearchValue(userSearchString);
                    }

                    // Only the first named filter is applied. The cache is filled only when empty,
                    // so the first filter model kept stays in use until prepareReset.
                    if (filterModel != null && !filterModel.getFilterList().isEmpty()) {
                            NamedFilter defaultFilters = filterModel.getFilterList().get(0);
                            requestBuilder.setFilter(defaultFilters.toProto());
                            if (cacheIssueFilters.get() == null) {
                                cacheIssueFilters.set(filterModel);
                            }
                    }

                    // A builder exception or a failed future from GetIssuesListAsync reaches
                    // onFailure in loadNextPage, not the last stage.
                    var request = requestBuilder.build();
                    return issueService.GetIssuesListAsync(request);
                })
                .then(response -> {
                    // Staleness is checked before cancellation, so a superseded request never
                    // clears the cache that the newer request is filling.
                    if (mostRecentRequest.get().isAfter(timeOfRequest)) {
                        // Returning before any other branch leaves hasNext, the total and the
                        // cache as the newer request set them.
                        return new IssuesLoaderResult(IssuesLoaderResult.LoadResultStatus.OUT_OF_DATE);
                    } else if (cancelledSupplier.get()) {
                        return cancelAndReturn();
                    } else if (response == null) {
                        // Covers both a missing issue service and a skipped request. An
                        // OUT_OF_DATE or cancelled request never reaches here, because those cases
                        // are caught first.
                        hasNext = false;
                        totalIssuesCount = 0;
                        return new IssuesLoaderResult("Error resolving issue service");
                    } else if (response.hasError()) {
                        hasNext = false;
                        totalIssuesCount = 0;
                        // The server's error message and code are both passed on, so callers can
                        // tell error kinds apart.
                        return new IssuesLoaderResult(response.getError().getMessage(), response.getError().getCode());
                    } else {
                        List<RemoteIssue> issues = this.convertIssueListItemsToIssues(response.getItemsList(), issueLoaderSource);

                        List<ColumnModel> columns = new ArrayList<>();
                        // Columns are rebuilt from every page's response, so each result carries
                        // the server's current column set.
                        for (ColumnInfo columnInfo : response.getColumnsList()) {
                            ColumnModel column = this.convertColumn(columnInfo);
                            columns.add(column);
                        }

                        // Set only on success, so after an error page a caller sees no next page
                        // and a total of zero.
                        this.hasNext = response.getPageInfo().getHasNextPage();
                        this.totalIssuesCount = response.getPageInfo().getTotalIssues();
                        // Pages accumulate. Each success appends to the cache, and hasNext and the
                        // total come from the server's page info.
                        cachedIssues.get().addAll(issues);
                        // The scan date comes from the response timestamp converted to local date
                        // and time.
                        return new IssuesLoaderResult(columns, TimeUtils.timestampToLocalDateTime(response.getScanDate()));
                    }
                }).toFuture();
    }


    /**
     * Zero until a filter model has been cached.
     */
    public long getCachedIssueFilterCount() {
        return cacheIssueFilters.get() != null ? cacheIssueFilters.get().getActiveFilterCount() : 0L;
    }

    /**
     * The severity and policy-violations columns get no header text and their own width from the
     * provider. Every other column uses the server's name and the default width.
     */
    private ColumnModel convertColumn(ColumnInfo columnInfo) {
        // Severity is checked first, then policy violations, by exact match of the server's column
        // id to the provider's identifier.
        ColumnModel severityColumn = tableColumnsProvider.getSeverity();
        if (columnInfo.getId().equals(severityColumn.getIdentifier())) {
            return new ColumnModel(
                    false, true, severityColumn.getWidth(), "", columnInfo.getId(), columnInfo.getSupportsSorting());
        }

        ColumnModel policyViolationsColumn = tableColumnsProvider.getPolicyViolations();
        if (columnInfo.getId().equals(policyViolationsColumn.getIdentifier())) {
            return new ColumnModel(
                    false, true, policyViolationsColumn.getWidth(), "", columnInfo.getId(), columnInfo.getSupportsSorting());
        }

        // Any unknown id falls through to here, so a new server column still gets a model with its
        // server name.
        return new ColumnModel(
                false, false, tableColumnsProvider.getDefaultWidth(), columnInfo.getName(), columnInfo.getId(), columnInfo.getSupportsSorting());
    }

    /**
     * Protected so subclasses reach the same services the stages use.
     */
    protected ServiceProvider getServiceProvider() {
        return this.serviceProvider;
    }
}
