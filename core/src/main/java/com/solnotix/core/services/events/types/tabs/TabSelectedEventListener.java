/*
 * Listeners for TabSelectedEvent; a lambda gives only notify, as getEventType has a default.
 */
package com.solnotix.core.services.events.types.tabs;

import com.solnotix.core.services.events.PluginEventListener;
import com.solnotix.core.services.events.types.DefaultEventFilter;

/**
 * Uses DefaultEventFilter, so both registration and raising must pass NO_FILTER.
 */
public interface TabSelectedEventListener extends PluginEventListener<TabSelectedEvent, DefaultEventFilter> {

  /**
   * Implementers inherit this answer unless they override it.
   */
  @Override
  default Class<TabSelectedEvent> getEventType() {
    return TabSelectedEvent.class;
  }

  @Override
  void notify(TabSelectedEvent event);
}
