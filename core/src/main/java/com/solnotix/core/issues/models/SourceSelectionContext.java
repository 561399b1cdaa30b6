package com.solnotix.core.issues.models;

/** The context information for selecting sources. */
public enum SourceSelectionContext {
    /**
     * Each constant names a flow in which a source is picked.
     */
    SCAN, DIFF, REMOTE;
}
