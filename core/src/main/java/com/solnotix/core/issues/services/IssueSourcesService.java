/*
 * Declares an asynchronous service that lists issue sources level by level, pages through
 * reference branches for a historical scan configuration, and reads, sets and clears the diff
 * branch. Results come back as ListenableFuture values. Source listings use IssueSourcesResponse,
 * which carries either sources with a next-page flag or an error message.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ServerType;
import com.solnotix.core.diff.models.ReferenceBranch;
import com.solnotix.core.diff.models.ReferenceBranchesPage;
import com.solnotix.core.issues.models.Source;
import com.solnotix.core.issues.models.SourceSelectionContext;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.scan.HistoricalScan;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IssueSourcesService {
    ListenableFuture<List<IssueSelectionLevel>> getSourceStructure(SourceSelectionContextInfo sourceSelectionContextInfo);
    /**
     * The overloads differ in how the parent is given: none, a Source or a RemoteReference; the
     * last one takes a SourceSelectionContext and a ServerType instead of the context info.
     */
    ListenableFuture<IssueSourcesResponse> getAvailableSources(SourceSelectionContextInfo sourceSelectionContextInfo, boolean allTheWay);
    ListenableFuture<IssueSourcesResponse> getAvailableSources(SourceSelectionContextInfo sourceSelectionContextInfo, @NotNull Source parentSource, boolean allTheWay);
    ListenableFuture<IssueSourcesResponse> getAvailableSources(SourceSelectionContextInfo sourceSelectionContextInfo, RemoteReference parent, boolean allTheWay);
    ListenableFuture<IssueSourcesResponse> getAvailableSources(SourceSelectionContext sourceSelectionContext, ServerType serverType, RemoteReference parent, boolean allTheWay);

    ListenableFuture<Result<ReferenceBranchesPage>> getReferenceBranchesForHistoricalScanConfig(@NotNull String referenceId);
    ListenableFuture<String> setDiffBranch(String diffBranch, HistoricalScan historicalScan);
    ListenableFuture<Result<ReferenceBranch>> getDiffBranch();
    void clearDiffBranchCache();

    record IssueSelectionLevel(String displayName) {
    }

    /**
     * error is null for a successful response built with the two-argument constructor.
     */
    record IssueSourcesResponse(List<Source> sources, boolean hasNextPage, String error) {
        public IssueSourcesResponse(List<Source> sources, boolean hasNextPage) {
            this(sources, hasNextPage, null);
        }

        /**
         * An error response has an empty mutable source list, no next page and the error's
         * message.
         */
        public IssueSourcesResponse(com.solnotix.controller.services.tool.Error error) {
            this(new ArrayList<>(), false, error.getMessage());
        }
    }
}
