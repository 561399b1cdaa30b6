/*
 * Pairs a selection context with either a server type or a scan configuration type. The two public
 * constructors each fill one of the two and leave the other null, and both delegate the assignment
 * to the private constructor.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.ServerType;
import com.solnotix.core.scan.configuration.ScanConfigType;

/** Information about the source selection context. */
public class SourceSelectionContextInfo {
    private final SourceSelectionContext context;
    private final ServerType serverType;
    private final ScanConfigType scanType;

    public SourceSelectionContextInfo(SourceSelectionContext context, ServerType serverType) {
        this(context, serverType, null);
    }

    public SourceSelectionContextInfo(SourceSelectionContext context, ScanConfigType scanType) {
        this(context, null, scanType);
    }

    private SourceSelectionContextInfo(SourceSelectionContext context, ServerType serverType, ScanConfigType scanType) {
        this.context = context;
        this.serverType = serverType;
        this.scanType = scanType;
    }

    public SourceSelectionContext getContext() {
        return context;
    }

    /**
     * Null when the object was built with the scan-type constructor; likewise getScanType returns
     * null after the server-type constructor.
     */
    public ServerType getServerType() {
        return serverType;
    }

    public ScanConfigType getScanType() {
        return scanType;
    }
}
