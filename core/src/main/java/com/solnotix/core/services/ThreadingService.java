/*
 * Reports whether the caller is on the main or a background thread, hands out a
 * ListeningExecutorService for each, and returns futures for switching to either thread.
 * dispatchEvents takes a predicate over a state value, that state and an optional future.
 */
package com.solnotix.core.services;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ThreadingService {
    boolean isMainThread();

    boolean isBackgroundThread();

    ListeningExecutorService getMainThreadExecutorService();

    ListeningExecutorService getBackgroundThreadExecutorService();

    ListenableFuture<Void> switchToMainThreadAsync();

    ListenableFuture<Void> switchToBackgroundThreadAsync();

    <State> void dispatchEvents(@NotNull Predicate<? super State> dispatcher, State state, @Nullable ListenableFuture<?> future);
}
