/*
 * Turns issue list items fetched for the team view into RemoteIssue objects. It gives
 * AbstractIssuesLoader the team view's latest sort state, an empty search string and the
 * configured source as the request's issue source. Each item is converted with the loader source's
 * configured source and config source, and no diff data is added to the request.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.v1.services.issues.GetIssuesListRequest;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class RemoteIssuesLoader extends AbstractIssuesLoader {

    public RemoteIssuesLoader(ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    protected List<RemoteIssue> convertIssueListItemsToIssues(List<IssueListItem> issueListItems, IssuesLoaderSource issueLoaderSource) {
        List<RemoteIssue> issues = new ArrayList<>();
        for (IssueListItem item : issueListItems) {
            issues.add(convertIssue(item, issueLoaderSource));
        }
        return issues;
    }

    @Override
    protected IssuesSortState getSortState() {
        return this.getServiceProvider().getService(IssueSortService.class).getLatestSortState(SolnoTixIssuesTab.TEAM_VIEW);
    }

    @Override
    protected String getUserSearchString() {
        // Team view loads apply no user search text.
        return "";
    }

    @Override
    protected void addSourceToLoadIssuesRequest(GetIssuesListRequest.Builder builder, IssuesLoaderSource issueLoaderSource) {
        // Copies only the reference and the server type from the configured source into the
        // request.
        IssueSource source = IssueSource.newBuilder()
                .setReference(issueLoaderSource.getConfiguredSource().getSource().getReference())
                .setServerType(issueLoaderSource.getConfiguredSource().getSource().getServerType())
                .build();
        builder.setSource(source);
    }

    @Override
    protected void addDiffInfoToLoadIssuesRequest(GetIssuesListRequest.Builder builder, IssuesLoaderSource issueLoaderSource) {
    }

    private RemoteIssue convertIssue(IssueListItem item, IssuesLoaderSource source) {
        return IssueFactory.create(item, source.getConfiguredSource(), SolnoTixIssuesTab.TEAM_VIEW, source.getConfigSource());
    }
}
