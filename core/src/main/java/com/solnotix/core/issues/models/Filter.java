/*
 * Holds one issue filter as a client-side model and converts it to the controller's protobuf
 * Filter message. In toProto, its values and modifiers are converted one by one through
 * ProtoUtils, keeping list order.
 */
package com.solnotix.core.issues.models;

import com.solnotix.core.utils.ProtoUtils;

import java.util.List;
import java.util.stream.Collectors;

public class Filter {

  private final String id;
  private final String displayName;
  private final com.solnotix.controller.v1.services.issues.Filter.FilterKind filterKind;
  /**
   * Stored as the reference passed in, not copied. Changing that list, or the one the getter
   * returns, changes what toProto sends.
   */
  private final List<FilterValue> filterValues;

  private final List<Modifier> modifierList;

  public Filter(final String id, final String displayName,
                final com.solnotix.controller.v1.services.issues.Filter.FilterKind filterKind,
                final List<FilterValue> filterValues,
                final List<Modifier> modifierList) {
    this.id = id;
    this.displayName = displayName;
    this.filterKind = filterKind;
    this.filterValues = filterValues;
    this.modifierList = modifierList;
  }

  public String getId() {
    return id;
  }

  public com.solnotix.controller.v1.services.issues.Filter.FilterKind getFilterKind() {
    return filterKind;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<FilterValue> getFilterValues() {
    return filterValues;
  }

  public List<Modifier> getModifierList() {
    return modifierList;
  }

  public com.solnotix.controller.v1.services.issues.Filter toProto() {
    // Both lists must be non-null because they are streamed. Protobuf builder setters also reject
    // null for the id, display name and kind.
    return com.solnotix.controller.v1.services.issues.Filter.newBuilder()
        .setId(id)
        .setFilterKind(filterKind)
        .setDisplayName(displayName)
        .addAllFilterValue(filterValues.stream()
            .map(ProtoUtils::convertToProtoFilterValue)
            .collect(Collectors.toList()))
        .addAllModifier(modifierList.stream()
            .map(ProtoUtils::convertToProtoModifier)
            .collect(Collectors.toList()))
        .build();
  }
}
