package com.solnotix.core.services;

import com.solnotix.controller.services.analysis.AnalysisContext;

/**
 * Read access to the current analysis context and its root, plus a way to force a fresh resource
 * capture.
 */
public interface AnalysisContextService {
    AnalysisContext.Id getContextId();

    AnalysisContext.Ref getContextRef();

    AnalysisContext getAnalysisContext();

    String getContextRoot();

    String getProjectLevelCoverityConfPath();
    /**
     * Instructs that a new resource capture is required to ensure the resources are up to date.
     */
    void markCaptureAsStale();
}
