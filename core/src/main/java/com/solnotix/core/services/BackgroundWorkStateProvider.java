package com.solnotix.core.services;

import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A state provider whose pending background jobs can be awaited through the returned future.
 */
public interface BackgroundWorkStateProvider extends PlugInStateProvider {

    /**
     * Waits for all submitted background jobs to these services to be complete.
     * @return A future asynchronously notifying the caller when the pending jobs of these services are completed.
     */
    @NotNull
    ListenableFuture<Boolean> joinPendingOperationsAsync();
}
