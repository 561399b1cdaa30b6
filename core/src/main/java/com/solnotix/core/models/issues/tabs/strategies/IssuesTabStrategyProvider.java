package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;

/**
 * Maps an Issues tab to the strategy that drives it.
 */
public interface IssuesTabStrategyProvider {

    /**
     * Returns the strategy to use based on the tab.
     */
    IssuesTabStrategy get(SolnoTixIssuesTab tab);

}
