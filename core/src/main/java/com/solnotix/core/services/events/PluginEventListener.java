/*
 * Listener for the one event class that getEventType names; notifyGeneric casts any event to that
 * class before calling notify.
 */
package com.solnotix.core.services.events;

import com.solnotix.core.services.events.types.PluginEventFilter;

public interface PluginEventListener<T extends PluginEvent, K extends PluginEventFilter> {
  Class<T> getEventType();

  default void notifyGeneric(PluginEvent o) {
    this.notify(getEventType().cast(o));
  }

  void notify(T event);
}
