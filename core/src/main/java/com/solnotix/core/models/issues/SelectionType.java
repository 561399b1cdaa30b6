/*
 * Three selection states, compared by identity like any enum constant.
 */
package com.solnotix.core.models.issues;

/**
 * How an issue was selected: HARD by the user, SOFT by the plug-in following the user, NONE when
 * nothing is selected.
 */
public enum SelectionType {
    HARD,
    SOFT,
    NONE
}
