/*
 * Bundles the named filters produced by a filter load together with an error message describing a
 * failure.
 */
package com.solnotix.core.issues.models;

import java.util.List;

public class IssueFiltersLoaderResult {

  private final List<NamedFilter> namedFilters;

  private final String errorMessage;

  public IssueFiltersLoaderResult(final List<NamedFilter> namedFilters,
                                  final String errorMessage) {
    this.namedFilters = namedFilters;
    this.errorMessage = errorMessage;
  }

  public List<NamedFilter> getNamedFilters() {
    return namedFilters;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }
}
