package com.solnotix.core.services;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.core.models.tools.InstalledToolInfo;

import java.util.ArrayList;

/**
 * Controls observation of the current analysis context. Resolved eagerly during startup by
 * resolveServices rather than on first use.
 */
public interface AnalysisContextObservationService {
    /**
     * Starts observing the current context.
     */
    void observeCurrentContext();


    /**
     * @return True if the current context is observed.
     */
    boolean isCurrentContextObserved();

    /**
     * Stops observing the current context.
     */
    void stopObserving(String reason);

    /**
     * Updates the state of the installed tools for the given context.
     *
     * @param newContextId New Analysis Context
     * @return Updated installed tool list
     */
    ArrayList<InstalledToolInfo> updateStateOfInstalledTools(final AnalysisContext.Id newContextId);
}
