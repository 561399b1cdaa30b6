package com.solnotix.core.models.issues;

/**
 * Record used to represent the sort state of an issues table.
 *
 * @param sortField   the field to sort by. A value of "" indicates no sort.
 * @param isAscending the state of the sort if applied
 */
public record IssuesSortState(String sortField, boolean isAscending) {

    /**
     * Empty field, descending: no sort applied.
     */
    public static final IssuesSortState DEFAULT_SORT = new IssuesSortState("", false);
}
