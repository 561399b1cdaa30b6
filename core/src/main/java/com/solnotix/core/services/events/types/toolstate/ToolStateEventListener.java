/*
 * Listeners for ToolStateEvent filtered by ToolStateEventFilter; a lambda gives only notify.
 */
package com.solnotix.core.services.events.types.toolstate;

import com.solnotix.core.services.events.PluginEventListener;

/**
 * Fixes the event type, so registration picks the tool state listener list.
 */
public interface ToolStateEventListener extends PluginEventListener<ToolStateEvent, ToolStateEventFilter> {

  /**
   * Implementers inherit this unless they override it.
   */
  @Override
  default Class<ToolStateEvent> getEventType() {
    return ToolStateEvent.class;
  }

  @Override
  void notify(ToolStateEvent event);
}
