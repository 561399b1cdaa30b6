/*
 * Tab strategy for the local view: the tree may hold both SAST and SCA domains, and the table
 * columns come from the TableColumnsProvider service's local-view set, looked up again on every
 * call.
 */
package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.services.ServiceProvider;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public class LocalViewTabStrategy implements IssuesTabStrategy {

    /**
     * Fixed-size list from Arrays.asList; the same instance is returned on every getDomains call.
     */
    private final List<Domain> domains = Arrays.asList(Domain.SAST, Domain.SCA);

    private final ServiceProvider serviceProvider;

    public LocalViewTabStrategy(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public List<Domain> getDomains() {
        return this.domains;
    }

    @Override
    public ImmutableList<ColumnModel> getIssueTableColumns() {
        return serviceProvider.getService(TableColumnsProvider.class).getLocalViewColumns();
    }
}
