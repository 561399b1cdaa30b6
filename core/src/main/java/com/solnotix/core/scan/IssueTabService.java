package com.solnotix.core.scan;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;

import org.jetbrains.annotations.NotNull;

/**
 * Responsible for interactions between the UI, presenters and model of the issue tabs
 */
public interface IssueTabService {

    /**
     * Tab add and remove take any SolnoTixTab, while getActiveTab returns an issues tab.
     */
    void tabAdded(@NotNull SolnoTixTab tab);

    void tabRemoved(@NotNull SolnoTixTab tab);

    void beginPersistingSelectedTab();

    SolnoTixIssuesTab getActiveTab();
}
