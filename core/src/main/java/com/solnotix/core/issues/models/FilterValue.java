/*
 * Models one selectable value of an issue filter. It carries a count, a selection state, an
 * optional tool error and nested child values that form a tree. The value text, display text and
 * selection state can change after construction, while the id, count, error and children reference
 * stay fixed.
 */
package com.solnotix.core.issues.models;

import java.util.ArrayList;
import java.util.List;

public class FilterValue {

  private final String id;
  private String value;
  private String displayValue;
  private final int count;
  private SelectionState selectionState;
  private final com.solnotix.controller.services.tool.Error error;

  private final List<FilterValue> children;

  public FilterValue(final String id) {
    // An id-only value has null value and display text, a count of 1, the Unselected state and an
    // empty child list.
    this(id, null, null, 1, SelectionState.Unselected,
         null, new ArrayList<>());
  }

  public FilterValue(final String id, final String value) {
    // The value doubles as its display text. The count is 1 and the state starts as Unselected.
    this(id, value, value, 1, SelectionState.Unselected,
         null, new ArrayList<>());
  }

  public FilterValue(final String id, final String value, final String displayValue,
                     final int count, final SelectionState selectionState,
                     final com.solnotix.controller.services.tool.Error error,
                     final List<FilterValue> children) {

    this.id = id;
    this.value = value;
    this.displayValue = displayValue;
    this.count = count;
    this.selectionState = selectionState;
    this.error = error;
    this.children = children;
  }

  public String getUniqueId() {
    // Built by string concatenation, so a null value becomes the text null. For example, id sev
    // with value high gives "sevhigh", and with no value gives "sevnull".
    return id + value;
  }

  public String getId() {
    return id;
  }

  public String getValue() {
    return value;
  }

  public String getDisplayValue() {
    return displayValue;
  }

  public int getCount() {
    return count;
  }

  public SelectionState getSelectionState() {
    return selectionState;
  }

  public void setSelectionState(final SelectionState selectionState) {
    this.selectionState = selectionState;
  }

  public void setValues(String value, String displayValue) {
    this.value = value;
    this.displayValue = displayValue;
  }

  public com.solnotix.controller.services.tool.Error getError() {
    return error;
  }

  public List<FilterValue> getChildren() {
    return children;
  }
}
