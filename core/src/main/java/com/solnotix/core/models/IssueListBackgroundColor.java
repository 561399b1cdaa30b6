/*
 * Lists the three background colors an issue list can take.
 */
package com.solnotix.core.models;

public enum IssueListBackgroundColor {
    DEFAULT,
    RED,
    GREEN
}
