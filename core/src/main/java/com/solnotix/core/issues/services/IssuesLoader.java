package com.solnotix.core.issues.services;

import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.utils.observables.CancellationObservable;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Loads issues page by page and keeps the loaded issues available by index and as a collection.
 */
public interface IssuesLoader {
    RemoteIssue getIssue(Integer index);

    boolean hasNextPage();

    int getLoadedIssuesCount();

    /**
     * Results go to loadCompletionCallback, and cancelSource allows an in-flight load to be
     * cancelled.
     */
    void loadNextPage(IssuesLoaderSource source, Consumer<IssuesLoaderResult> loadCompletionCallback, CancellationObservable cancelSource);

    void loadNextPage(ScanType scanType,
                      boolean includeIssueGroupCounts,
                      ScanModeV2 scanModeV2,
                      Consumer<IssuesLoaderResult> loadCompletionCallback,
                      CancellationObservable cancelSource);

    void prepareReset();

    /**
     * The total number of issues that match the applied filters
     */
    int getTotalIssuesCount();

    /**
     * @return The number of issues in SolnoTix Core's local cache that match the applied filter string.
     * NOTE: This counts ALL issues in the local cache that match the filter string. If a filter string is applied, the returned value
     * cannot be used to determine if there is "next page" to be loaded.
     */
    long getCachedIssueFilterCount();

    /**
     * @return All the loaded (cached) issues.
     */
    Collection<RemoteIssue> getAllLoadedIssues();
}
