package com.solnotix.core.services.view;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for the provider that manages view state for the Sigma error display in SAST view.
 */
public interface SigmaErrorService {
    /**
     * @return boolean value determining the current state of sigma error.
     */
    Boolean getSigmaError();

    /**
     * Sets the corresponding sigma error to determine a specific sigma error to display.
     */
    void setSigmaError(@NotNull final Boolean msgType);
}
