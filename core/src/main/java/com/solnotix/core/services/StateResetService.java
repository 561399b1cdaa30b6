/*
 * Resets state asynchronously; joinPendingOperationsAsync returns a future for waiting on pending
 * operations, and the whole interface is annotated as visible for testing.
 */
package com.solnotix.core.services;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;

@VisibleForTesting
public interface StateResetService {
    ListenableFuture<Void> joinPendingOperationsAsync();

    ListenableFuture<Void> resetAsync();
}
