package com.solnotix.core.services.concurrent.utils;

import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.UIExecutors;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.WeakHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a fluent interface for sequential actions performed on a {@link ListenableFuture}.
 * <p/>
 * <code>Fluent.begin(future).then(arg -> { return value; }).thenAsync(value -> { return future; })</code>
 */
public final class Fluent<R> {
  private static final CSLogger logger = Logger.getLogger(Fluent.class.getName());

  /** Used by {@link #addErrorLogging(ListenableFuture)}. */
  private static final Object futureExceptionsLock = new Object();
  /**
   * Keys compare by identity, because Throwable does not override equals. A failure at step 1 of a
   * three-step chain reaches all three logging callbacks as the same instance. It logs one stack
   * trace and then two "Duplicate" lines.
   */
  private static final Map<Throwable, Integer> futureExceptions = new WeakHashMap<>();

  private final ListenableFuture<R> input;

  private Fluent(@NotNull ListenableFuture<R> f) {
    this.input = f;
  }

  /**
   * Given a {@link ListenableFuture}, begin a fluent interface.
   */
  @NotNull
  public static <R> Fluent<R> begin(@NotNull ListenableFuture<R> future) {
    Preconditions.checkNotNull(future);
    // The starting future gets logging too, so a failed input is reported even when no step is
    // added.
    return new Fluent<>(addErrorLogging(future));
  }

  /**
   * Helper method around {@link #begin(ListenableFuture)} for beginning on a background thread.
   */
  public static Fluent<Void> beginOnBackgroundThread() {
    return begin(Threading.switchToBackgroundThreadAsync());
  }

  /**
   * Helper method around {@link #begin(ListenableFuture)} for beginning on the UI thread.
   */
  public static Fluent<Void> beginOnMainThread() {
    return begin(Threading.switchToMainThreadAsync());
  }

  /**
   * Given a {@link Function} that accepts the previous {@link Fluent} step's value, provides access
   * to the previous value, letting the returned {@link Fluent} step contain the return value of the
   * function.
   */
  @NotNull
  public <O> Fluent<O> then(@NotNull Function<? super R, ? extends O> function) {
    return new Fluent<>(addErrorLogging(MoreFutures.transform(input, function)));
  }

  /**
   * Helper for calling {@link #then(Function)}, but with a {@link Consumer} of the previous result,
   * for functions that do not return a value.
   */
  @NotNull
  public Fluent<Void> then(@NotNull Consumer<R> consumer) {
    Preconditions.checkNotNull(consumer);
    // A block lambda that returns null only fits Function, so this call resolves to then(Function)
    // rather than recursing.
    return then(input1 -> {
      consumer.accept(input1);
      return null;
    });
  }

  /**
   * Helper for calling {@link #then(Function)}, but with a {@link Supplier} of the previous
   * result, for supplied values to call after the previous result.
   */
  @NotNull
  public <O> Fluent<O> then(@NotNull Supplier<O> function) {
    Preconditions.checkNotNull(function);
    // The cast is needed because an expression lambda calling function.get() also fits Consumer,
    // which would make the overloaded call ambiguous.
    return then((Function<R, O>) input1 -> function.get());
  }


  /**
   * Helper for calling {@link #then(Function)}, but with a {@link Runnable}, for runnables that
   * need to be called after the previous step, regardless of a value.
   */
  @NotNull
  public Fluent<Void> then(@NotNull Runnable r) {
    Preconditions.checkNotNull(r);
    return then(input1 -> {
      r.run();
      return null;
    });
  }

  /**
   * Given a {@link AsyncFunction} that accepts the previous {@link Fluent} step's value, provides
   * access to the previous value, letting the returned {@link Fluent} step contain the return
   * value of the function.
   */
  @NotNull
  public <O> Fluent<O> thenAsync(@NotNull AsyncFunction<? super R, ? extends O> asyncFunction) {
    return new Fluent<>(addErrorLogging(MoreFutures.transformAsync(input, asyncFunction)));
  }

  /**
   * Get a {@link ListenableFuture} representation of this {@link Fluent} so the caller may
   * add additional statements afterwards.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <T extends R> ListenableFuture<T> toFuture() {
    return (ListenableFuture<T>) input;
  }

  /**
   * Blocks and returns the value from the given step.
   *
   * @throws ExecutionException if an exception was encountered.
   */
  public R join() throws ExecutionException {
    // Waiting goes through Threading.join, so a call from the main thread dispatches events
    // instead of blocking.
    return Threading.join(toFuture());
  }

  /**
   * Blocks, ignoring any {@link ExecutionException}s that may occur.
   */
  public R joinQuietly() {
    // Returns null on failure, which callers cannot tell apart from a null result. Cancellation
    // surfaces as an unchecked CancellationException and is not caught here.
    try {
      return join();
    } catch (ExecutionException e) {
      logger.debug("Fluent join reporting ", e);
      return null;
    }
  }

  /**
   * Adds a {@link FutureCallback} to the given future to log any exceptions encountered during execution, then
   * returns the given input.
   */
  private static <O> ListenableFuture<O> addErrorLogging(ListenableFuture<O> input) {
    Futures.addCallback(input, new FutureCallback<O>() {
      @Override
      public void onSuccess(O result) {
        // No logging required
      }

      @Override
      public void onFailure(@NotNull Throwable t) {
        // Cancellations are not logged.
        if (t instanceof CancellationException) {
          return;
        }

        synchronized (futureExceptionsLock) {
          if (futureExceptions.containsKey(t)) {
            int hitCount = futureExceptions.get(t);
            logger.error("Duplicate " + t.getClass().getName() + "; encountered " + hitCount + " time(s) before.");
            futureExceptions.put(t, hitCount + 1);
          } else {
            // Only print the exception stack trace the first time around, so we don't flood the user
            // with logspam.
            futureExceptions.put(t, 1);
            logger.error("Exception encountered during Fluent execution.", t);
          }
        }
      }
    }, UIExecutors.directExecutor());
    return input;
  }
}
