/*
 * Pairs a filter type with a string value and converts the pair into a FilterItem message. A
 * static helper maps type names to filter types.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.FilterItem;

import org.apache.commons.lang3.StringUtils;

/**
 * This class keeps track of all filter objects and filter type.
 *
 * @deprecated - use ({@link FilterItem}) directly.
 */
@Deprecated
public class IssueFilter {
    private FilterItem.FilterType filterType;
    private String filterValue;

    public IssueFilter(FilterItem.FilterType type) {
        // A filter created with only a type gets an empty value rather than null.
        this(type, "");
    }

    public IssueFilter(final FilterItem.FilterType type, final String value) {
        this.filterType = type;
        this.filterValue = value;
    }

    public FilterItem.FilterType getFilterType() {
        return filterType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(final String filterValue) {
        this.filterValue = filterValue;
    }

    public FilterItem toFilterItem() {
        final FilterItem.Builder builder = FilterItem.newBuilder();
        builder.setType(filterType);
        builder.setFilterValue(filterValue);
        return builder.build();
    }

    /**
     * Matching is exact and case-sensitive, so "source" or any unknown name falls through to
     * UnspecifiedFilterType. A null name makes the string switch throw NullPointerException.
     */
    public static FilterItem.FilterType getFilterType(final String filterType) {
        return switch (filterType) {
            case "Source" -> FilterItem.FilterType.Source;
            case "Tool" -> FilterItem.FilterType.Tool;
            case "FileScope" -> FilterItem.FilterType.FileScope;
            case "Dismissed" -> FilterItem.FilterType.Dismissed;
            case "AnyFilter" -> FilterItem.FilterType.AnyFilter;
            default -> FilterItem.FilterType.UnspecifiedFilterType;
        };
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof final IssueFilter otherFilter)) {
            return false;
        }

        // Two filters are equal when their types match and their values match under a null-safe
        // comparison, so null equals null but null does not equal "".
        if (!StringUtils.equals(this.filterValue, otherFilter.filterValue) ||
                this.filterType != otherFilter.filterType) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.filterType.hashCode();
        // Null and empty values both contribute 0, so equal filters still hash alike even though
        // equals tells those two values apart.
        result = prime * result + (StringUtils.isNotEmpty(this.filterValue) ? this.filterValue.hashCode() : 0);
        return result;
    }
}
