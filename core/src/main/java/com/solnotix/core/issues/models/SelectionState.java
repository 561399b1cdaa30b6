package com.solnotix.core.issues.models;

/**
 * Represents the "intended" state of a filter value. This is the view's interpretation
 * of the user's selected filter choices.
 */
public enum SelectionState {
    /**
     * Only Selected makes a select-type filter count as active.
     */
    Selected,
    Unselected
}
