/*
 * Two-argument function whose result arrives as a Guava listenable future.
 */
package com.solnotix.core.models.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

public interface AsyncBiFunction<T, U, R> {
    ListenableFuture<R> apply(T t, U u) throws Exception;
}
