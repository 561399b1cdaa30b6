/*
 * Chains futures by recursion instead of blocking: each helper wraps its next step in
 * MoreFutures.transformAsync, so a whole fold or loop is one future that completes after its last
 * step. finallyAsync uses Guava's catching and transformAsync directly with the direct executor.
 */
package com.solnotix.core.services.concurrent;

import com.solnotix.core.models.concurrent.AsyncBiFunction;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Asynchronous control flow: a fold, a loop and a finally block over futures. Each step starts
 * when the one before it has completed, on the thread that completed it.
 */
public enum Async {
  /**
   * No constants, so this enum cannot be instantiated and only holds static members.
   */
  ;

  /**
   * Folds the items in list order: the accumulator starts as {@code seed}, and each item's result
   * is the accumulator handed to the next one. The first failure ends the fold with that failure.
   */
  @NotNull
  public static <T, A> ListenableFuture<A> aggregateAsync(@NotNull List<T> items,
                                                          A seed,
                                                          @NotNull AsyncBiFunction<A, T, A> accumulator) {
    // The seed is wrapped in a finished future, and an empty list returns it as the result.
    // Example: [1, 2, 3] with seed 0 and an adding accumulator gives 1, then 3, then 6.
    return aggregateAsync(items.iterator(), Futures.immediateFuture(seed), accumulator);
  }

  private static <T, A> ListenableFuture<A> aggregateAsync(Iterator<T> items,
                                                           ListenableFuture<A> accumulated,
                                                           AsyncBiFunction<A, T, A> accumulator) {
    if (!items.hasNext()) {
      return accumulated;
    }

    // The item is taken now, before the wait, so each step holds its own item while the shared
    // iterator moves on.
    T item = items.next();
    return MoreFutures.transformAsync(accumulated,
      value -> aggregateAsync(items, accumulator.apply(value, item), accumulator));
  }

  /**
   * Runs {@code body} once, then again for as long as its last result was true.
   */
  @NotNull
  public static ListenableFuture<Void> doWhileAsync(@NotNull AsyncFunction<Void, Boolean> body) {
    ListenableFuture<Boolean> pass = MoreFutures.transformAsync(MoreFutures.immediateNull(), body);
    // Only Boolean.TRUE runs the body again; false or null ends with a null result. Example:
    // results true, true, false run the body three times.
    return MoreFutures.transformAsync(pass, again -> Boolean.TRUE.equals(again) ? doWhileAsync(body) : MoreFutures.immediateNull());
  }

  /**
   * Runs {@code finallyBlock} once {@code future} has completed, whether it succeeded or not. As
   * with Java's own finally, the result fails with the block's failure if it had one, else with the
   * future's.
   */
  @NotNull
  public static ListenableFuture<Void> finallyAsync(@NotNull ListenableFuture<Void> future,
                                                    @NotNull Supplier<ListenableFuture<Void>> finallyBlock) {
    // Turning any failure of future into null lets the block run in both cases.
    ListenableFuture<Void> afterFinally = Futures.transformAsync(
      Futures.catching(future, Throwable.class, ignored -> null, UIExecutors.directExecutor()),
      ignored -> finallyBlock.get(), UIExecutors.directExecutor());
    // Returning future itself keeps its own value or failure, reached only after the block's
    // future has succeeded.
    return MoreFutures.transformAsync(afterFinally, ignored -> future);
  }
}
