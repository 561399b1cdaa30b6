/*
 * Reloads a tab's issues with a requested sort order, then records that order in the issues
 * view-state service, where getLatestSortState reads it back. The stored sort state is written
 * only in the step after the reload, so a reader sees the new order once the reload has been run
 * with it.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

public class IssueSortServiceImpl extends ProviderBase implements IssueSortService {

  public IssueSortServiceImpl(@NotNull ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @NotNull
  @Override
  public ListenableFuture<Void> sortIssuesAsync(IssuesSortState sortState, @NotNull SolnoTixIssuesTab tab) {
    IssueCoordinator coordinator = getServiceProvider().getService(IssueCoordinator.class);
    // The reload is requested first and the sort state is saved in a later step, so the saved
    // state follows the reload instead of coming before it.
    return Fluent.begin(coordinator.requestReloadIssuesAsync(sortState, tab))
        .then((Runnable) () -> setLatestSort(sortState, tab))
        .toFuture();
  }

  @Override
  public IssuesSortState getLatestSortState(@NotNull SolnoTixIssuesTab tab) {
    return getServiceProvider().getService(IssuesViewStateService.class).getIssuesSortState(tab);
  }

  private void setLatestSort(IssuesSortState sortState, @NotNull SolnoTixIssuesTab tab) {
    getServiceProvider().getService(IssuesViewStateService.class).setIssuesSortState(sortState, tab);
  }

}
