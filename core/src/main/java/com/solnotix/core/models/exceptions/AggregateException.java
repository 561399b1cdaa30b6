package com.solnotix.core.models.exceptions;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * An exception that saves the causes of other exceptions. <br>
 *
 */
public final class AggregateException extends RuntimeException {
  private static final long serialVersionUID = -7024373636315751221L;
  private static final String MULTI_EXCEPTION_TEXT = "One or more exceptions occurred";

  /**
   * Causes of the base exception.
   */
  private final ImmutableList<? extends Throwable> causes;

  /**
   * Build a {@link AggregateException} with the message of all exceptions and the list of exceptions.
   *
   * @param exception the single exception
   */
  public AggregateException(@Nullable final Exception exception) {
    this(MULTI_EXCEPTION_TEXT, exception);
  }

  /**
   * Build a {@link AggregateException} with the message of all exceptions and the list of exceptions.
   *
   * @param exceptions The list of exceptions cause of this exception.
   */
  public AggregateException(@NotNull final Collection<? extends Throwable> exceptions) {
    this(MULTI_EXCEPTION_TEXT, exceptions);
  }

  /**
   * Build a {@link AggregateException} with the message of all exceptions and the list of exceptions.
   *
   * @param exceptions The list of exceptions cause of this exception.
   */
  public AggregateException(@NotNull final ImmutableList<? extends Throwable> exceptions) {
    this(MULTI_EXCEPTION_TEXT, exceptions);
  }

  /**
   * Build and instance of parent {@link Exception}.
   *
   * @param message the message of the exception.
   */
  public AggregateException(final String message) {
    this(message, (Exception) null);
  }

  /**
   * Build an instance of parent {@link Exception}.
   *
   * @param message   the message of the exception
   * @param exception the single exception
   */
  public AggregateException(final String message, @Nullable final Exception exception) {
    // The exception is also passed on as the standard cause. When it is null, causes still holds
    // one placeholder exception, so getCauses never comes back empty from this constructor.
    super(message, exception);
    if (exception == null)
      this.causes = ImmutableList.of(new Exception("An unknown exception occurred."));
    else
      this.causes = ImmutableList.of(exception);
  }

  /**
   * Build a {@link AggregateException} with the given message and exceptions.
   *
   * @param message   the message of the exception.
   * @param exceptions The list of exceptions cause of this exception.
   */
  public AggregateException(final String message, @NotNull final Collection<? extends Throwable> exceptions) {
    // No standard cause is set here, so getCause() returns null even when the collection has
    // entries; only getCauses exposes them.
    super(message);
    // Takes a snapshot, so later changes to the caller's collection are not seen. Guava's copyOf
    // rejects null elements with a NullPointerException.
    this.causes = ImmutableList.copyOf(exceptions);
  }

  /**
   * Build a {@link AggregateException} with the given message and exceptions.
   *
   * @param message   the message of the exception.
   * @param exceptions The list of exceptions cause of this exception.
   */
  public AggregateException(final String message, @NotNull final ImmutableList<? extends Throwable> exceptions) {
    // The first element becomes the standard cause; an empty list leaves getCause() null.
    super(message, Iterables.getFirst(exceptions, null));
    // Stored as given, since an ImmutableList cannot change afterwards.
    this.causes = exceptions;
  }

  @NotNull
  public ImmutableList<? extends Throwable> getCauses() {
    return this.causes;
  }

  /**
   * Returns an {@link AggregateException} with the inner aggregates flattened.
   *
   * @return An {@link AggregateException} with the inner aggregates flattened.
   */
  @NotNull
  public AggregateException flatten() {
    // Nested aggregates are expanded depth-first and in order, and the outer message is kept. For
    // example, causes [A, Agg[B, Agg[C]]] become [A, B, C]. The result never holds an
    // AggregateException among its causes, and A becomes its standard cause.
    final ImmutableList.Builder<Throwable> exceptions = ImmutableList.builder();
    for (Throwable cause : getCauses()) {
      if (cause instanceof AggregateException) {
        final AggregateException aggregateException = (AggregateException) cause;
        cause = aggregateException.flatten();
        exceptions.addAll(((AggregateException) cause).getCauses());
      } else {
        exceptions.add(cause);
      }
    }

    return new AggregateException(this.getMessage(), exceptions.build());
  }

  /**
   * Invokes a handler on each exception contained by this {@link AggregateException}.
   * <p>
   * Each exception is passed to the handler once. If the handler returns true,
   * then the exception is considered handled. Otherwise, the exception is added to a retry list
   * and thrown back to the caller.
   *
   * @param handler The callback to notify for each exception.
   */
  public void handle(@NotNull Predicate<? super Throwable> handler) {
    final ImmutableList.Builder<Throwable> unhandledExceptionsBuilder = ImmutableList.builder();
    // The handler sees only the flattened leaf exceptions, never the nested aggregates themselves.
    for (final Throwable exception : this.flatten().getCauses()) {
      if (!handler.apply(exception)) {
        unhandledExceptionsBuilder.add(exception);
      }
    }

    final ImmutableList<Throwable> unhandledExceptions = unhandledExceptionsBuilder.build();
    // The method returns normally when every exception was handled. Otherwise it throws a new
    // aggregate holding only the unhandled ones, with the same message.
    if (!unhandledExceptions.isEmpty()) {
      throw new AggregateException(this.getMessage(), unhandledExceptions);
    }
  }
}
