package com.solnotix.core.services;

import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Returns a future so callers can wait until the cached state has been removed.
 */
public interface PlugInStateProvider {
    /**
     * Removes persisted/cached plugin state the service is managing.
     */
    @NotNull
    ListenableFuture<Void> resetAsync();
}
