/*
 * Tab strategy for the open source analysis tab: it restricts the tree to the single SCA domain
 * and asks the TableColumnsProvider service for the open-source column set whenever columns are
 * requested.
 */
package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.services.ServiceProvider;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class OpenSourceAnalysisTabStrategy implements IssuesTabStrategy {

    private final List<Domain> domains = Collections.singletonList(Domain.SCA);

    private final ServiceProvider serviceProvider;

    public OpenSourceAnalysisTabStrategy(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public List<Domain> getDomains() {
        return this.domains;
    }

    @Override
    public ImmutableList<ColumnModel> getIssueTableColumns() {
        // The service is resolved on each call rather than stored, so the result depends on
        // whatever the ServiceProvider returns at that moment.
        return serviceProvider.getService(TableColumnsProvider.class).getOpenSourceAnalysisColumns();
    }

}
