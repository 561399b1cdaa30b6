package com.solnotix.core.services.concurrent.utils;

import com.solnotix.core.models.concurrent.AsyncBiFunction;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.UIExecutors;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

public enum MoreFutures {
  /**
   * No constants, so this enum cannot be instantiated and only holds static members.
   */
  ;

  /**
   * Shared instances. The raw casts below work for any T because these futures only ever yield
   * null or a cancellation, never a typed value.
   */
  private static final ListenableFuture<Object> CANCELLED = Futures.immediateCancelledFuture();
  private static final ListenableFuture<Object> COMPLETED_NULL = Futures.immediateFuture(null);

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> ListenableFuture<T> immediateNull() {
    ListenableFuture result = COMPLETED_NULL;
    return result;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> ListenableFuture<T> immediateCancelled() {
    ListenableFuture result = CANCELLED;
    return result;
  }

  /**
   * Shorthand for {@link Futures#addCallback(ListenableFuture, FutureCallback, Executor)} that uses the direct executor (same thread).
   */
  public static <V> void addCallback(@NotNull ListenableFuture<V> future, @NotNull FutureCallback<? super V> callback) {
    Futures.addCallback(future, callback, UIExecutors.directExecutor());
  }

  /**
   * Shorthand for {@link Futures#addCallback(ListenableFuture, FutureCallback, Executor)}.
   */
  public static <V> void addCallback(@NotNull ListenableFuture<V> future, @NotNull FutureCallback<? super V> callback, @NotNull Executor executor) {
    Futures.addCallback(future, callback, executor);
  }

  /**
   * @see Futures#transform(ListenableFuture, Function, Executor)
   * <p>
   * This method is the same, but runs the transform function on the direct executor.
   */
  @NotNull
  public static <T, U> ListenableFuture<U> transform(@NotNull ListenableFuture<T> input, @NotNull Function<? super T, ? extends U> function) {
    // The function runs on the thread that completes the input, or on the caller if the input is
    // already done. A slow function holds up that thread.
    return Futures.transform(input, function, UIExecutors.directExecutor());
  }

  /**
   * @see Futures#transform(ListenableFuture, Function, Executor)
   * <p>
   * This method is exactly the same and runs the transform function on the given executor.
   */
  @NotNull
  public static <T, U> ListenableFuture<U> transform(@NotNull ListenableFuture<T> input,
                                                     @NotNull Function<? super T, ? extends U> function,
                                                     @NotNull Executor executor) {
    return Futures.transform(input, function, executor);
  }

  /**
   * @see Futures#transformAsync(ListenableFuture, AsyncFunction, Executor)
   * <p>
   * This method is the same, but runs the transform function on the direct executor.
   */
  @NotNull
  public static <T, U> ListenableFuture<U> transformAsync(@NotNull ListenableFuture<T> input,
                                                          @NotNull AsyncFunction<? super T, ? extends U> function) {
    return transformAsync(input, function, UIExecutors.directExecutor());
  }

  /**
   * @see Futures#transformAsync(ListenableFuture, AsyncFunction, Executor)
   * <p>
   * This method is exactly the same and runs the transform function on the given executor.
   */
  @NotNull
  public static <T, U> ListenableFuture<U> transformAsync(@NotNull ListenableFuture<T> input,
                                                          @NotNull AsyncFunction<? super T, ? extends U> function,
                                                          @NotNull Executor executor) {
    return Futures.transformAsync(input, function, executor);
  }

  /**
   * Helper method around {@link #transform(ListenableFuture, Function)} that transforms
   * two inputs into one output simultaneously instead of the general one-to-one method.
   *
   * @see #transform(ListenableFuture, Function)
   */
  @NotNull
  public static <T, U, R> ListenableFuture<R> transform(@NotNull ListenableFuture<T> input1,
                                                        @NotNull ListenableFuture<U> input2,
                                                        @NotNull BiFunction<? super T, ? super U, ? extends R> function) {
    return transform(input1, input2, function, UIExecutors.directExecutor());
  }

  /**
   * Helper method around {@link #transform(ListenableFuture, Function, Executor)} that transforms
   * two inputs into one output simultaneously instead of the general one-to-one method.
   *
   * @see #transform(ListenableFuture, Function)
   */
  @NotNull
  public static <T, U, R> ListenableFuture<R> transform(@NotNull ListenableFuture<T> input1,
                                                        @NotNull ListenableFuture<U> input2,
                                                        @NotNull BiFunction<? super T, ? super U, ? extends R> function,
                                                        @NotNull Executor executor) {
    // Anything function.apply throws escapes from the AsyncFunction, so the output future fails
    // with it.
    AsyncBiFunction<T, U, R> wrapper = (completedInput1, completedInput2) -> Futures.immediateFuture(function.apply(completedInput1, completedInput2));
    return transformImpl(input1, input2, wrapper, executor);
  }

  /**
   * Helper method around {@link #transformAsync(ListenableFuture, AsyncFunction)} that transforms
   * two inputs into one output simultaneously instead of the general one-to-one method.
   *
   * @see #transformAsync(ListenableFuture, AsyncFunction)
   */
  @NotNull
  public static <T, U, R> ListenableFuture<R> transformAsync(@NotNull ListenableFuture<T> input1,
                                                             @NotNull ListenableFuture<U> input2,
                                                             @NotNull AsyncBiFunction<? super T, ? super U, ? extends R> function) {
    return transformImpl(input1, input2, function, UIExecutors.directExecutor());
  }

  /**
   * Helper method around {@link #transformAsync(ListenableFuture, AsyncFunction, Executor)} that transforms
   * two inputs into one output simultaneously instead of the general one-to-one method.
   *
   * @see #transformAsync(ListenableFuture, AsyncFunction)
   */
  @NotNull
  public static <T, U, R> ListenableFuture<R> transformAsync(@NotNull ListenableFuture<T> input1,
                                                             @NotNull ListenableFuture<U> input2,
                                                             @NotNull AsyncBiFunction<? super T, ? super U, ? extends R> function,
                                                             @NotNull Executor executor) {
    return transformImpl(input1, input2, function, executor);
  }

  /**
   * Implementation of {@link #transformAsync(ListenableFuture, ListenableFuture, AsyncBiFunction, Executor)},
   * and helper for calling {@link #transform(ListenableFuture, Function, Executor)} with {@link BiFunction}.
   */
  @NotNull
  private static <T, U, R, Rx extends R> ListenableFuture<R> transformImpl(@NotNull ListenableFuture<T> input1,
                                                                           @NotNull ListenableFuture<U> input2,
                                                                           @NotNull AsyncBiFunction<? super T, ? super U, Rx> function,
                                                                           @NotNull Executor executor) {
    // allAsList fails or cancels as soon as either input does, and in that case the function is
    // never called. Once it succeeds, both inputs are done, so getCompleted returns without
    // waiting. The values are read back from each input so that T and U keep their own types,
    // instead of being cast out of the combined list.
    return Futures.transformAsync(Futures.allAsList(ImmutableList.of(input1, input2))
      , ignored -> (ListenableFuture<R>) function.apply(Threading.getCompleted(input1), Threading.getCompleted(input2)), executor);
  }

  /**
   * Helper method around {@link #transformAsync(ListenableFuture, AsyncFunction)}, which transforms a
   * list of inputs in parallel and expects the output of the async function to be another list of matching
   * size of what was originally input.
   *
   * @see #transformAsync(ListenableFuture, AsyncFunction)
   */
  @NotNull
  public static <T, J> ListenableFuture<List<J>> transformListOfInputs(@NotNull List<T> inputs,
                                                                       @NotNull Function<T, ListenableFuture<J>> individualAsyncFunction) {
    // individualAsyncFunction is applied eagerly on the calling thread, in input order. If it
    // throws, the exception propagates at once, and futures already created keep running.
    List<ListenableFuture<J>> listenableFutures = new ArrayList<>();
    for (T t : inputs) {
      listenableFutures.add(individualAsyncFunction.apply(t));
    }

    // An empty input list produces an immediately completed empty list. If any element fails, the
    // result fails with that exception and compile is never reached.
    return Futures.transformAsync(Futures.allAsList(listenableFutures), ignored -> Futures.immediateFuture(compile(listenableFutures)),
      UIExecutors.directExecutor());
  }

  /**
   * Called only after allAsList succeeds, so every future is already done. The output keeps the
   * input order and may contain nulls.
   */
  private static <J> List<J> compile(List<ListenableFuture<J>> inputs) throws ExecutionException {
    List<J> out = new ArrayList<>();
    for (ListenableFuture<J> j : inputs) {
      out.add(Threading.getCompleted(j));
    }
    return out;
  }
}
