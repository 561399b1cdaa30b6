/*
 * Declares the plugin event contract: register a listener with a set of filters of the listener's
 * own filter type, remove it, and raise an event with a filter set for asynchronous delivery.
 */
package com.solnotix.core.services.events;

import com.solnotix.core.services.events.types.PluginEventFilter;

import java.util.Set;

public interface PluginEventService {

  <T extends PluginEventFilter> void addPluginEventListener(
          PluginEventListener<? extends PluginEvent, T> listener,
          Set<T> filter);

  void removePluginEventListener(PluginEventListener<? extends PluginEvent, ? extends PluginEventFilter> listener);

  <T extends PluginEvent> void notifyPluginEventListenersAsync(T event,
                                                               Set<? extends PluginEventFilter> filter);

}
