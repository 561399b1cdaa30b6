/*
 * Declares the operations that coordinate issue data across issue tabs. They read events, issues
 * and file paths for a tab, request reloads, push new issue lists in, and refresh line numbers and
 * event markers.
 */
package com.solnotix.core.scan;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface between the issue tab view, list view and tree view. This is not exactly a presenter.
 */
public interface IssueCoordinator {

    /**
     * Passed to setAllowManualModeIssueReload. ALLOW permits a reload, and each DENY value names
     * why one is refused: the plugin is still loading, a scan is running, or the last scan
     * errored.
     */
    enum IssueReloadState {
        ALLOW,
        DENY_PLUGIN_LOADING,
        DENY_SCAN_RUNNING,
        DENY_LAST_SCAN_ERRORED
    }

    /**
     * The string argument picks which events are returned, by file path.
     */
    @NotNull
    ImmutableList<CodeEvent> getAllEvents(final String filePathToFilter);

    @NotNull
    List<Issue> getAllIssues();

    @NotNull
    List<Issue> getAllIssues(@NotNull SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * This overload also carries a ScanMode change. The other overload omits it. Both report their
     * outcome as a Boolean future, and the sort state may be null.
     */
    ListenableFuture<Boolean> requestReloadIssuesAsync(@Nullable final IssuesSortState sortState, @NotNull final ScanMode scanModeChange, @NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    ListenableFuture<Boolean> requestReloadIssuesAsync(@Nullable final IssuesSortState sortState, @NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    void setAllowManualModeIssueReload(@NotNull IssueReloadState issueModeState, @NotNull SolnoTixIssuesTab allIssuesLoaded);

    Set<String> getAllFilePaths(@NotNull SolnoTixIssuesTab solnoTixIssuesTab);

    void updateIssueLineNumberAsync(@NotNull final List<Issue> issues);

    void updateEventLineNumberAsync(@NotNull final List<CodeEvent> events);

    /**
     * Accepts a list of any Issue subtype. The ForScanModeChange variant below takes the same
     * arguments and is meant for the scan-mode switch path.
     */
    ListenableFuture<Void> setIssuesAsync(@NotNull List<? extends Issue> issues, @NotNull SolnoTixIssuesTab solnoTixIssuesTab);

    ListenableFuture<Void> setIssuesForScanModeChangeAsync(@NotNull List<? extends Issue> issues, @NotNull SolnoTixIssuesTab solnoTixIssuesTab);

    void updateEventMarkersInFileAsync(@NotNull final String filePath);

    /**
     * Issues come grouped under String keys in a multimap, so one key can hold several issues and
     * their order is kept.
     */
    ImmutableListMultimap<String, Issue> getIssuesForTab(final SolnoTixIssuesTab issuesTab);

    void updateOnProjectOpen(final boolean isProjectOpen);
}
