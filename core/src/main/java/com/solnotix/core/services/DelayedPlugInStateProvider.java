package com.solnotix.core.services;

/**
 * Interface for a PlugIn state provider where it is desirable to reset the state only when the plugin is in a reset state.
 */
public interface DelayedPlugInStateProvider extends PlugInStateProvider {
    /**
     * Synchronous reset, separate from the inherited asynchronous resetAsync.
     */
    void reset();
}
