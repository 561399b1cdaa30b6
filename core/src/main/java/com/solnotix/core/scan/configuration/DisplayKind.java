/*
 * Lists the ways a configuration field can be shown and edited.
 */
package com.solnotix.core.scan.configuration;

public enum DisplayKind {
    DIRECTORY,
    SINGLE_SELECT,
    TEXT,
    SOURCE,
    SCOPE,
    MULTI_SELECT,
    FILE
}
