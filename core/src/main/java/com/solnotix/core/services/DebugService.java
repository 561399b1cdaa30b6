package com.solnotix.core.services;

/**
 * Service used to determine if the IDE is started in debug mode
 */
public interface DebugService {
    /**
     * @return true if the service was started in debug mode.
     */
    boolean isDebugMode();
}
