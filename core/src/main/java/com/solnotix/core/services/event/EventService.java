/*
 * Declares a generic subscribe, unsubscribe and raise contract for one event type.
 */
package com.solnotix.core.services.event;

import java.util.function.Consumer;

public interface EventService<TEvent> {
  void subscribe(Consumer<TEvent> listener);
  void unsubscribe(Consumer<TEvent> listener);
  void raise(TEvent event);
}
