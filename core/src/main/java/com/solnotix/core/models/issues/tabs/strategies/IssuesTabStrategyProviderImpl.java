/*
 * Maps each issues tab to its strategy object and hands it back on request. All four strategies
 * are built once in the constructor, sharing the same ServiceProvider, and later get calls return
 * those same instances.
 */
package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;

import java.util.HashMap;

public class IssuesTabStrategyProviderImpl extends ProviderBase
        implements IssuesTabStrategyProvider {

    private final HashMap<SolnoTixIssuesTab, IssuesTabStrategy> tabStrategies = new HashMap<>();

    public IssuesTabStrategyProviderImpl(ServiceProvider serviceProvider) {
        super(serviceProvider);
        tabStrategies.put(SolnoTixIssuesTab.CODE_ANALYSIS, new CodeAnalysisTabStrategy(serviceProvider));
        tabStrategies.put(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS, new OpenSourceAnalysisTabStrategy(serviceProvider));
        tabStrategies.put(SolnoTixIssuesTab.TEAM_VIEW, new TeamViewTabStrategy(serviceProvider));
        tabStrategies.put(SolnoTixIssuesTab.LOCAL_VIEW, new LocalViewTabStrategy(serviceProvider));
    }

    @Override
    public IssuesTabStrategy get(SolnoTixIssuesTab tab) {
        // A tab not among the four keys put above, including null, yields null rather than an
        // error.
        return tabStrategies.get(tab);
    }
}
