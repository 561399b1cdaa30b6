/*
 * Groups a list of issue filters under an id and display name. toProto converts the whole group to
 * the controller's protobuf NamedFilter by converting each Filter in order.
 */
package com.solnotix.core.issues.models;

import java.util.List;
import java.util.stream.Collectors;

public class NamedFilter {

  private final String id;

  private final String displayName;

  /**
   * Kept as the reference passed in, and it must be non-null for toProto to stream it.
   */
  private final List<Filter> filterList;

  public NamedFilter(final String id, final String displayName, final List<Filter> filterList) {
    this.id = id;
    this.displayName = displayName;
    this.filterList = filterList;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<Filter> getFilters() {
    return filterList;
  }

  public com.solnotix.controller.v1.services.issues.NamedFilter toProto() {
    return com.solnotix.controller.v1.services.issues.NamedFilter.newBuilder()
        .setId(id)
        .setDisplayName(displayName)
        .addAllFilters(filterList.stream().map(Filter::toProto).collect(Collectors.toList()))
        .build();
  }
}
