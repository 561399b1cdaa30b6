package com.solnotix.core.services.concurrent;

import com.solnotix.core.services.ThreadingService;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Contains utility methods for threading.
 */
public enum Threading {
  /**
   * No constants, so this enum cannot be instantiated and serves only as a holder for static
   * members.
   */
  ;

  private static final int SCHEDULED_THREAD_POOL_EXECUTOR_POOL_COUNT = 3;

  private static Supplier<? extends ThreadingService> threadingServiceSupplier;
  private static ThreadingService threadingService;
  private static ListeningScheduledExecutorService scheduledExecutor = null;

  /**
   * A null future counts as completed, so event dispatching does not wait forever on it.
   */
  private static final Predicate<ListenableFuture<?>> IS_COMPLETED = input -> input == null || input.isDone();

  /**
   * Ensures that the current thread is the main thread during runtime.
   */
  public static void ensureMainThread() {
    if (!getThreadingService().isMainThread()) {
      throw new IllegalStateException("This method must be run from the UI thread.");
    }
  }

  /**
   * Ensures that the current thread is a background thread during runtime.
   */
  public static void ensureBackgroundThread() {
    if (!getThreadingService().isBackgroundThread()) {
      throw new IllegalStateException("This method must be run from a background thread.");
    }
  }

  /**
   * Executes a function synchronously and waits for its result.
   *
   * @param function the {@link AsyncFunction} to run.
   * @return the return value of the function.
   * @throws ExecutionException if an issue occurs during runtime.
   */
  public static <Result> Result run(AsyncFunction<Void, Result> function) throws ExecutionException {
    return join(runAsync(function));
  }

  public static <Result> Result join(ListenableFuture<Result> future) throws ExecutionException {
    // On the main thread a plain blocking get() would stall the thread that may have to run the
    // future's own work, so events are dispatched instead. If dispatching returns while the future
    // is still pending, getCompleted throws IllegalStateException rather than blocking the main
    // thread.
    boolean throwIfNotCompleted = false;

    // If we have not completed yet, and this is the main thread
    if (!future.isDone() && getThreadingService().isMainThread()) {
      // Keep dispatching main thread events until the future completes.
      getThreadingService().dispatchEvents(IS_COMPLETED, future, future);
      throwIfNotCompleted = true;
    }

    boolean interrupted = false;
    try {
      while (true) {
        try {
          if (throwIfNotCompleted) {
            return Threading.getCompleted(future);
          }

          // On interrupt the future is cancelled and the loop retries. If it had already finished,
          // the retry returns its result; otherwise it throws CancellationException. Either way
          // the finally block restores the interrupt flag.
          return future.get();
        } catch (InterruptedException e) {
          interrupted = true;
          future.cancel(true);
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Never waits: the caller must pass a future that is already done. Because the future is done,
   * getUninterruptibly returns at once and ignores any pending interrupt.
   */
  public static <Result> Result getCompleted(Future<Result> future) throws ExecutionException {
    if (!future.isDone()) {
      throw new IllegalStateException("The future must already be done.");
    }
    return Uninterruptibles.getUninterruptibly(future);
  }

  /**
   * Runs an {@link AsyncFunction} with a {@code null} state and returns the future of its result.
   */
  public static <Result> ListenableFuture<Result> runAsync(@NotNull AsyncFunction<Void, Result> function) {
    return runAsync(function, null);
  }

  /**
   * A nicer {@link Futures#transformAsync(ListenableFuture, AsyncFunction, Executor)} that runs synchronously.
   */
  public static <State, Result> ListenableFuture<Result> runAsync(@NotNull AsyncFunction<State, Result> function, State state) {
    // The input future is already complete and the executor is direct, so the function runs right
    // here on the calling thread. Anything it throws becomes a failed future instead of
    // propagating to the caller.
    return Futures.transformAsync(Futures.<State>immediateFuture(state), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given function on the main thread and waits for the function's result.
   */
  public static <Result> Result runOnMainThread(Function<Void, Result> function) throws ExecutionException {
    // Waiting goes through join, so a call made from the main thread keeps dispatching events
    // rather than blocking.
    return run(ignored -> runOnMainThreadAsync(function));
  }

  /**
   * Runs the given function on the main thread and returns a future of the function's result.
   */
  public static <Result> ListenableFuture<Result> runOnMainThreadAsync(Function<Void, Result> function) {
    return Futures.transform(switchToMainThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given function on the main thread and returns a future of the
   * {@link ListenableFuture} produced by the given function.
   */
  public static <Result> ListenableFuture<Result> runOnMainThreadAsync(AsyncFunction<Void, Result> function) {
    return Futures.transformAsync(switchToMainThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given lambda on the main thread. A returned {@link ListenableFuture} is chained, any other value is the result.
   */
  public static <Result> ListenableFuture<Result> runOnMainThreadAsync(ValueOrFutureFunction<Result> function) {
    return runOnMainThreadAsync((AsyncFunction<Void, Result>) function);
  }

  /**
   * Runs the given function on the main thread and returns a future of the function's result.
   *
   * <p><strong>NOTE:</strong> If it is already invoked on the main thread, the call yields before running.</p>
   */
  public static <Result> ListenableFuture<Result> postToMainThreadAsync(Function<? super Void, ? extends Result> function) {
    // When already on the main thread, yieldAsync delays the function until the current task
    // returns, so it never runs inline inside the caller.
    if (getThreadingService().isMainThread()) {
      return Futures.transform(yieldAsync(), function, UIExecutors.directExecutor());
    }
    return Futures.transform(switchToMainThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given function on the main thread and returns a future of the {@link ListenableFuture}
   * that the given function produces.
   *
   * <p><strong>NOTE:</strong> If it is already invoked on the main thread, the call yields before running.</p>
   */
  public static <Result> ListenableFuture<Result> postToMainThreadAsync(AsyncFunction<? super Void, ? extends Result> function) {
    if (getThreadingService().isMainThread()) {
      return Futures.transformAsync(yieldAsync(), function, UIExecutors.directExecutor());
    }
    return Futures.transformAsync(switchToMainThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given function on a background thread and waits for the function's result.
   */
  public static <Result> Result runOnBackgroundThread(Function<Void, Result> function) throws ExecutionException {
    return run(ignored -> runOnBackgroundThreadAsync(function));
  }

  /**
   * Runs the given function on a background thread and returns a future of the function's result.
   */
  public static <Result> ListenableFuture<Result> runOnBackgroundThreadAsync(Function<Void, Result> function) {
    return Futures.transform(switchToBackgroundThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given function on a background thread and returns a future of the
   * {@link ListenableFuture} produced by the given function.
   */
  public static <Result> ListenableFuture<Result> runOnBackgroundThreadAsync(AsyncFunction<Void, Result> function) {
    return Futures.transformAsync(switchToBackgroundThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given lambda on a background thread. A returned {@link ListenableFuture} is chained, any other value is the result.
   */
  public static <Result> ListenableFuture<Result> runOnBackgroundThreadAsync(ValueOrFutureFunction<Result> function) {
    return runOnBackgroundThreadAsync((AsyncFunction<Void, Result>) function);
  }

  /**
   * Runs the given function on a background thread and returns a future of the function's result.
   *
   * <p><strong>NOTE:</strong> If it is already invoked on a background thread, the call yields before running.</p>
   */
  public static <Result> ListenableFuture<Result> postToBackgroundThreadAsync(Function<? super Void, ? extends Result> function) {
    // When already on a background thread, yieldAsync delays the function until the current task
    // returns, so it never runs inline inside the caller.
    if (getThreadingService().isBackgroundThread()) {
      return Futures.transform(yieldAsync(), function, UIExecutors.directExecutor());
    }
    return Futures.transform(switchToBackgroundThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Runs the given function on a background thread and returns a future of the {@link ListenableFuture}
   * that the given function produces.
   *
   * <p><strong>NOTE:</strong> If it is already invoked on a background thread, the call yields before running.</p>
   */
  public static <Result> ListenableFuture<Result> postToBackgroundThreadAsync(AsyncFunction<? super Void, ? extends Result> function) {
    if (getThreadingService().isBackgroundThread()) {
      return Futures.transformAsync(yieldAsync(), function, UIExecutors.directExecutor());
    }
    return Futures.transformAsync(switchToBackgroundThreadAsync(), function, UIExecutors.directExecutor());
  }

  /**
   * Switches to the main thread, no matter what thread it is being called from.
   */
  public static ListenableFuture<Void> switchToMainThreadAsync() {
    return getThreadingService().switchToMainThreadAsync();
  }

  /**
   * Switches to a background thread, no matter what thread it is being called from.
   */
  public static ListenableFuture<Void> switchToBackgroundThreadAsync() {
    return getThreadingService().switchToBackgroundThreadAsync();
  }

  /**
   * Returns a future that reports not done on its first check, so that listeners added first are
   * posted to the executor of the current thread instead of running inline.
   */
  public static ListenableFuture<Void> yieldAsync() {
    // Only the first isDone() call returns false; every later call returns true. The first
    // listener added therefore goes through the current thread's executor, and any later listener
    // runs inline. Anything that calls isDone() before the first addListener takes that single
    // false and turns the yield into an inline run. get() never blocks and always returns null.
    return new ListenableFuture<Void>() {
      private boolean done;

      @Override
      public boolean isDone() {
        if (done) {
          return true;
        }
        done = true;
        return false;
      }

      @Override
      public boolean isCancelled() {
        return false;
      }

      @Override
      public Void get(long timeout, @NotNull TimeUnit unit) {
        return null;
      }

      @Override
      public Void get() {
        return null;
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
        // Marks the future done but reports that nothing was cancelled, so isCancelled stays
        // false.
        done = true;
        return false;
      }

      @Override
      public void addListener(@NotNull Runnable listener, @NotNull Executor executor) {
        if (isDone()) {
          executor.execute(listener);
        } else {
          // The hand-off is queued on the current thread's executor, so the listener starts only
          // after the running task returns.
          UIExecutors.current().submit(() -> executor.execute(listener));
        }
      }
    };
  }

  public static <T> ListenableScheduledFuture<T> scheduleOnBackgroundThread(Supplier<T> supplier, long delay, TimeUnit unit) {
    // The cast picks the Callable overload of schedule, so the returned future carries the
    // supplied value instead of null.
    return getListeningScheduledExecutorService().schedule((Callable<T>) supplier::get, delay, unit);
  }

  public static ListenableScheduledFuture<Void> scheduleOnBackgroundThread(Runnable runnable, long delay, TimeUnit unit) {
    return getListeningScheduledExecutorService().schedule((Callable<Void>) () -> {
      runnable.run();
      return null;
    }, delay, unit);
  }

  /** Sets the supplier of the global {@link ThreadingService} used throughout the application. */
  public static void setThreadingServiceSupplier(@NotNull Supplier<? extends ThreadingService> supplier) {
    Objects.requireNonNull(supplier, "ThreadingService supplier cannot be null");
    // Clearing the cached service makes the next getThreadingService call ask the new supplier.
    threadingServiceSupplier = supplier;
    threadingService = null;
  }

  /**
   * Returns the instance of the application {@link ThreadingService}.
   */
  public static ThreadingService getThreadingService() {
    // The cached instance is read once into a local. The first call after a set or a reset asks
    // the supplier, and later calls reuse the cached result.
    ThreadingService host = Threading.threadingService;
    if (host != null) {
      return host;
    }

    // The assertion runs only with -ea. Without it, an unset supplier fails with
    // NullPointerException on the next line.
    assert threadingServiceSupplier != null : "The threading service supplier is not initialized.";
    host = threadingService = threadingServiceSupplier.get();
    return host;
  }

  /**
   * Keeps the supplier, so the next getThreadingService call builds a fresh service from that same
   * supplier.
   */
  public static void reset() {
    threadingService = null;
  }

  /**
   * Synchronized so that concurrent first calls create a single pool. It has
   * SCHEDULED_THREAD_POOL_EXECUTOR_POOL_COUNT (3) core threads and is created on the first
   * scheduling call.
   */
  private static synchronized ListeningScheduledExecutorService getListeningScheduledExecutorService() {
    if (scheduledExecutor == null) {
      scheduledExecutor = MoreExecutors.listeningDecorator(new ScheduledThreadPoolExecutor(SCHEDULED_THREAD_POOL_EXECUTOR_POOL_COUNT));
    }

    return scheduledExecutor;
  }

  /**
   * The type an uncast lambda takes in {@code runOnMainThreadAsync}/{@code runOnBackgroundThreadAsync}: being both a
   * {@link Function} and an {@link AsyncFunction}, it is the most specific overload, so the lambda may return either a
   * value or a future to chain.
   */
  public interface ValueOrFutureFunction<Result> extends Function<Void, Object>, AsyncFunction<Void, Result> {
    Object call(Void input) throws Exception;

    @Override
    @SuppressWarnings("unchecked")
    default ListenableFuture<Result> apply(Void input) {
      try {
        Object result = call(input);
        return result instanceof ListenableFuture ? (ListenableFuture<Result>) result : Futures.immediateFuture((Result) result);
      } catch (Exception e) {
        return Futures.immediateFailedFuture(e);
      }
    }
  }
}
