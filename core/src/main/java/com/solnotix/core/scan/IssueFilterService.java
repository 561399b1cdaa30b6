/*
 * Declares filtering, issue-filter loading and user lookup for issue tabs. Most operations come in
 * pairs: one takes a ConfiguredSource, and the local twin takes a ConfigSource or ServerType.
 * Results arrive either through a Consumer callback or through a ListenableFuture, depending on
 * the method.
 */
package com.solnotix.core.scan;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.services.impl.IssueFilterServiceImpl;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Instant;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface IssueFilterService {
    @NotNull
    ListenableFuture<Void> filterIssuesAsync(SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Delivers the loaded filters to the given consumer instead of returning them.
     * getIssueFiltersAsync is the future-returning counterpart.
     */
    void refreshIssueFilters(final ConfiguredSource source, final Consumer<RemoteFilterModel> filters);

    void refreshLocalIssueFilters(final ConfigSource configSource, final Consumer<RemoteFilterModel> filters);

    /**
     * The current user is passed to the consumer. loadCurrentLocalUser does the same, keyed by
     * ServerType instead of a source.
     */
    void loadCurrentUser(final ConfiguredSource source, final Consumer<UserInfo> currentUser);

    void loadCurrentLocalUser(final ServerType serverType, final Consumer<UserInfo> currentUser);

    /**
     * Takes search text plus an Instant as the pagination point. The raw response type it hands to
     * the consumer is nested in IssueFilterServiceImpl, which ties this interface to that class.
     */
    void getUsers(final ConfiguredSource source, final String searchText, final Instant paginationTime, final Consumer<IssueFilterServiceImpl.ControllerGetUsersResponse> usersRawResponse);

    void getLocalUsers(final ServerType serverType, final String searchText, final Instant paginationTime, final Consumer<IssueFilterServiceImpl.ControllerGetUsersResponse> usersRawResponse);

    /**
     * Future-returning form of refreshIssueFilters for the same ConfiguredSource.
     */
    ListenableFuture<RemoteFilterModel> getIssueFiltersAsync(final ConfiguredSource source);

    ListenableFuture<RemoteFilterModel> getLocalIssueFiltersAsync(final ConfigSource configSource);
}
