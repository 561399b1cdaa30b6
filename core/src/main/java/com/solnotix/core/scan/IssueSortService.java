/*
 * Declares sorting of a tab's issues by a sort state and lookup of the last sort state applied per
 * tab.
 */
package com.solnotix.core.scan;

import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

public interface IssueSortService {
    @NotNull
    ListenableFuture<Void> sortIssuesAsync(IssuesSortState sortState, SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Sort state is kept per tab, so each SolnoTixIssuesTab gets its own answer.
     */
    IssuesSortState getLatestSortState(SolnoTixIssuesTab solnoTixIssuesTab);
}
