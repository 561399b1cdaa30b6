/*
 * Listeners for SourceStateEvent filtered by SourceStateEventFilter; a lambda supplies only
 * notify.
 */
package com.solnotix.core.services.events.types.source;

import com.solnotix.core.services.events.PluginEventListener;

/**
 * Fixes the event type, so registration picks the source listener list.
 */
public interface SourceStateEventListener extends PluginEventListener<SourceStateEvent, SourceStateEventFilter> {

  /**
   * Inherited by every implementer unless overridden.
   */
  @Override
  default Class<SourceStateEvent> getEventType() {
    return SourceStateEvent.class;
  }

  @Override
  void notify(SourceStateEvent event);
}
