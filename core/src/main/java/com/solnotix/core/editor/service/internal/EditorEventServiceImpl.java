/*
 * Keeps a set of listeners that callers add and remove, and on raise hands the event to each
 * listener registered at that moment. Subscribe, unsubscribe and the copy taken in raise all lock
 * the same set, so they can run from different threads.
 */
package com.solnotix.core.editor.service.internal;

import com.solnotix.core.editor.service.EditorEvent;
import com.solnotix.core.editor.service.EditorEventService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.impl.ProviderBase;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class EditorEventServiceImpl extends ProviderBase implements EditorEventService {
  /**
   * A HashSet keeps one entry per listener however often it subscribes, and gives no notification
   * order.
   */
  private final Set<Consumer<EditorEvent>> listeners;

  public EditorEventServiceImpl(@NotNull final ServiceProvider serviceProvider) {
    super(serviceProvider);
    listeners = new HashSet<>();
  }

  @Override
  public void subscribe(final Consumer<EditorEvent> listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  @Override
  public void unsubscribe(final Consumer<EditorEvent> listener) {
    synchronized (listeners) {
      // Removing a listener that was never added, or was already removed, leaves the set
      // unchanged.
      listeners.remove(listener);
    }
  }

  @Override
  public void raise(final EditorEvent event) {
    // notify listeners on a background thread
    Fluent.beginOnBackgroundThread()
          .thenAsync(
            unused -> {
              final List<Consumer<EditorEvent>> snapshot;
              // Copying under the lock and calling listeners outside it lets a listener subscribe
              // or unsubscribe during notification; a listener added after the copy misses this
              // event.
              synchronized (listeners) {
                snapshot = new ArrayList<>(listeners);
              }
              for (final Consumer<EditorEvent> listener : snapshot) {
                // An exception from one listener ends the loop, so the rest of the copy is not
                // notified.
                listener.accept(event);
              }

              // The step produces no value, so it ends with an already completed void future.
              return Futures.immediateVoidFuture();
            }
          );
  }
}
