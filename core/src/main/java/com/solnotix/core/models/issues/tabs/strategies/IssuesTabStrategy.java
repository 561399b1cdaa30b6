package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.view.ColumnModel;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Per-tab behaviour of the Issues view: which domains the tree may show and which table columns it
 * uses.
 */
public interface IssuesTabStrategy {

    /**
     * Returns a restricted set of domains that can be on the tree.
     */
    List<Domain> getDomains();

    /**
     * Returns the columns definition for the Issues table based on the given tab.
     */
    ImmutableList<ColumnModel> getIssueTableColumns();

}
