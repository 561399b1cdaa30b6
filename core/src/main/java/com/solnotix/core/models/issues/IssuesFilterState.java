/*
 * Holds an ordered, mutable list of IssueFilter entries and converts it into a FilterInfo message,
 * adding one filter item per entry in list order. Callers can append filters or change the value
 * of the first FileScope filter in place, and reads go through an immutable snapshot.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.FilterInfo;
import com.solnotix.controller.services.analysis.FilterItem;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class IssuesFilterState {
    List<IssueFilter> issueFilters;

    public final static IssuesFilterState DEFAULT_FILTER;

    static {
        // The default filters by source with the SingleFile value. The singleton list is copied
        // into an ArrayList so that later adds do not hit an immutable list.
        IssueFilter filter = new IssueFilter(FilterItem.FilterType.Source,
                com.solnotix.controller.services.analysis.Issue.Source.SingleFile.name());
        DEFAULT_FILTER = new IssuesFilterState(new ArrayList<>(Collections.singletonList(filter)));
    }

    public IssuesFilterState(List<IssueFilter> issueFilters) {
        if (issueFilters == null || issueFilters.isEmpty()) {
            this.issueFilters = new ArrayList<>();
        } else {
            // A non-empty list is kept by reference, not copied, so adds made here also appear in
            // the caller's list.
            this.issueFilters = issueFilters;
        }
    }


    public ImmutableList<IssueFilter> getIssueFilters() {
        // Returns a copy, so later changes to this state do not show up in a list already handed
        // out.
        return ImmutableList.copyOf(issueFilters);
    }

    public void addIssueFilter(IssueFilter filter) {
        issueFilters.add(filter);
    }

    public void addIssueFilters(List<IssueFilter> filters) {
        issueFilters.addAll(filters);
    }


    public FilterInfo toFilterInfo() {
        final FilterInfo.Builder builder = FilterInfo.newBuilder();
        for (final IssueFilter filter : issueFilters) {
            builder.addFilterItems(filter.toFilterItem());
        }
        return builder.build();
    }


    private int getFileScopeIndex() {
        if (issueFilters == null || issueFilters.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < issueFilters.size(); i++) {
            IssueFilter filter = issueFilters.get(i);
            if (filter.getFilterType() == FilterItem.FilterType.FileScope) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only the first FileScope filter is changed. When none exists, nothing is added and false is
     * returned, so callers must add one themselves.
     */
    public boolean replaceFileScopeFilterValue(String filterValue) {
        int index = getFileScopeIndex();

        if (index > -1) {
            issueFilters.get(index).setFilterValue(filterValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Test accessor
     */
    public class TestAccessor {
        public void addFilter(IssueFilter filter) {
            IssuesFilterState.this.addIssueFilter(filter);
        }

        public void clearFilters() {
            // Replaces the list rather than clearing it, which leaves any list passed to the
            // constructor untouched.
            IssuesFilterState.this.issueFilters = new ArrayList<>();
        }

        public void resetFiltersToDefault() {
            clearFilters();
            IssuesFilterState.this.addIssueFilter(new IssueFilter(FilterItem.FilterType.Source,
                    com.solnotix.controller.services.analysis.Issue.Source.SingleFile.name()));
        }

    }

    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }
}
