package com.solnotix.core.issues.models;

import com.solnotix.controller.ReferenceInfo;
import com.solnotix.controller.RemoteReference;

/**
 * Data structure for a remote source, containing both the display information and references to use with the LHS
 */
public class Source {

    /**
     * All three fields are set once and never change. displayName is display text only; the
     * references identify the source.
     */
    private final String displayName;
    private final ReferenceInfo referenceInfo;
    private final RemoteReference parent;

    public Source(String displayName, ReferenceInfo referenceInfo, RemoteReference parent) {
        this.displayName = displayName;
        this.referenceInfo = referenceInfo;
        this.parent = parent;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public ReferenceInfo getReferenceInfo() {
        return referenceInfo;
    }

    public RemoteReference getParent() {
        return this.parent;
    }
}
