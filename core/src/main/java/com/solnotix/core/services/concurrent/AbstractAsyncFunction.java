/*
 * Lets an async step that needs only the fact that the previous future finished be written without
 * a parameter.
 */
package com.solnotix.core.services.concurrent;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * An {@link AsyncFunction} whose work ignores its input: {@link #apply} hands on to {@link #applyImpl}.
 */
public abstract class AbstractAsyncFunction<I, O> implements AsyncFunction<I, O> {

  /**
   * Final, so subclasses never see the input.
   */
  @Override
  public final ListenableFuture<O> apply(I input) throws Exception {
    return applyImpl();
  }

  protected abstract ListenableFuture<O> applyImpl() throws Exception;
}
