/*
 * Models one modifier of an issue filter. The id, display name and controller modifier type are
 * fixed, and the selection state can change after construction.
 */
package com.solnotix.core.issues.models;

public class Modifier {

  private final String id;
  private final String displayName;
  private final com.solnotix.controller.v1.services.issues.Modifier.ModifierType modifierType;
  /**
   * The only mutable field, changed through setSelectionState. A Filter reads it when ProtoUtils
   * converts its modifiers.
   */
  private SelectionState selectionState;

  public Modifier(final String id, final String displayName,
                  final com.solnotix.controller.v1.services.issues.Modifier.ModifierType modifierType,
                  final SelectionState selectionState) {
    this.id = id;
    this.displayName = displayName;
    this.modifierType = modifierType;
    this.selectionState = selectionState;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public com.solnotix.controller.v1.services.issues.Modifier.ModifierType getModifierType() {
    return modifierType;
  }

  public SelectionState getSelectionState() {
    return selectionState;
  }

  public void setSelectionState(final SelectionState selectionState) {
    this.selectionState = selectionState;
  }
}
