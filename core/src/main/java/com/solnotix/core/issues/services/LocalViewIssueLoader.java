/*
 * Supplies the Local View specifics to AbstractIssuesLoader: it converts returned list items to
 * RemoteIssue objects tagged with the LOCAL_VIEW tab, and reads the latest Local View sort state
 * and user search string from their services. It also fills the list request with the loader
 * source's ConfigSource. A diff value from the stored Local View diff type is added only for
 * manually started scans whose scan type supports diffing.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.GetIssuesListRequest;
import com.solnotix.controller.v1.services.issues.IssueDiffValue;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.models.converters.scan.IssueDiffTypeConverter;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues loader for local view issues.
 */
public class LocalViewIssueLoader extends AbstractIssuesLoader {
    private static final CSLogger logger = Logger.getLogger(LocalViewIssueLoader.class);

    public LocalViewIssueLoader(ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    protected List<RemoteIssue> convertIssueListItemsToIssues(List<IssueListItem> issueListItems, IssuesLoaderSource source) {
        // Items are converted one by one in the order received, each with the same loader source,
        // and an empty input gives an empty list.
        List<RemoteIssue> issues = new ArrayList<>();

        for (IssueListItem issueListItem : issueListItems) {
            issues.add(convertIssue(issueListItem, source));
        }

        return issues;
    }

    @Override
    protected IssuesSortState getSortState() {
        return getServiceProvider().getService(IssueSortService.class).getLatestSortState(SolnoTixIssuesTab.LOCAL_VIEW);
    }

    @Override
    protected String getUserSearchString() {
        IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);

        return issuesViewStateService.getLocalViewUserSearchString();
    }

    @Override
    protected void addSourceToLoadIssuesRequest(GetIssuesListRequest.Builder builder, IssuesLoaderSource issuesLoaderSource) {
        // Only the ConfigSource is sent, so a loader source built from a ConfiguredSource sends
        // the default ConfigSource instance.
        builder.setConfigSource(issuesLoaderSource.getConfigSource());
    }

    @Override
    protected void addDiffInfoToLoadIssuesRequest(GetIssuesListRequest.Builder builder, IssuesLoaderSource issuesLoaderSource) {
        ConfigSource configSource = issuesLoaderSource.getConfigSource();

        // Both conditions are required, and otherwise the request carries no diff value. A loader
        // source without a ConfigSource gets the default instance here, which has to pass the same
        // checks.
        if (configSource.getSource() == FileScanInfo.Source.Manual && configSource.getScanType().getSupportsDiffing()) {
            // This scan supports diffing, so load the IssueDiffValue for load issues request

            IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
            IssueDiffType localViewDiffType = issuesViewStateService.getLocalViewDiffType();

            if (localViewDiffType == null) {
                // Return so we don't throw an NPE when passing it to the request builder. Request builder will use proto defaults.
                logger.warn("Stored local view diff type was null, so it has been excluded from the load issues request. " +
                        "This is a bug, it should default to `ALL`.");
                return;
            }

            // The converter maps the core IssueDiffType enum onto the request's IssueDiffValue; a
            // null result is only logged below so the load still proceeds without a diff filter.
            IssueDiffValue diffValue = new IssueDiffTypeConverter().convert(localViewDiffType);

            if (diffValue == null) {
                // Converting from enum (IssueDiffType) to proto (IssueDiffValue). Should always result in a non-null value because there
                // should always be a proto enum for every non-proto enum.
                logger.debug("Unable to convert stored local view diff type (" + localViewDiffType + ") to the equivalent proto type. " +
                        "This likely means that one of these enums has been updated without updating the other.");
            } else {
                // add diff type to load issues request
                builder.setDiffValue(diffValue);
            }
        }
    }

    private RemoteIssue convertIssue(IssueListItem issueListItem, IssuesLoaderSource issuesLoaderSource) {
        // Passes both sources from the loader source, and the one that was never set arrives as
        // its default instance.
        return IssueFactory.create(issueListItem, issuesLoaderSource.getConfiguredSource(), SolnoTixIssuesTab.LOCAL_VIEW, issuesLoaderSource.getConfigSource());
    }
}
