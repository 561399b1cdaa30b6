package com.solnotix.core.services.concurrent;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Executors for the solnotix.
 */
public enum UIExecutors {
  /**
   * No constants, so this enum cannot be instantiated and only holds static members.
   */
  ;
  /**
   * Returns the executor service that runs tasks on the main thread.
   */
  public static ListeningExecutorService mainThread() {
    return Threading.getThreadingService().getMainThreadExecutorService();
  }

  /**
   * Returns the executor service that runs tasks on a background thread.
   */
  public static ListeningExecutorService backgroundThread() {
    return Threading.getThreadingService().getBackgroundThreadExecutorService();
  }

  /**
   * Returns the executor service for whatever thread this is called from.
   */
  public static ListeningExecutorService current() {
    // A switch future that is already done is taken to mean the caller is on the main thread. Any
    // other thread gets the background executor.
    return Threading.switchToMainThreadAsync().isDone() ? mainThread() : backgroundThread();
  }

  /**
   * An {@link Executor} that runs a computation synchronously on the current thread.
   */
  @NotNull
  public static Executor directExecutor() {
    return DirectExecutor.INSTANCE;
  }

  /**
   * A singleton enum. The command runs inline on the caller's thread, and anything it throws
   * reaches the caller.
   */
  private enum DirectExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
      command.run();
    }

    @Override
    public String toString() {
      return "UIExecutors.directExecutor()";
    }
  }
}
