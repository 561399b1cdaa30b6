/*
 * Ties listeners to TeamViewStateEvent through a default getEventType, so a lambda supplies only
 * notify.
 */
package com.solnotix.core.services.events.types.remote;

import com.solnotix.core.services.events.PluginEventListener;
import com.solnotix.core.services.events.types.DefaultEventFilter;

/**
 * Uses DefaultEventFilter, so both registration and raising must pass NO_FILTER.
 */
public interface TeamViewStateEventListener extends PluginEventListener<TeamViewStateEvent, DefaultEventFilter> {

  /**
   * Every implementer inherits this answer unless it overrides it.
   */
  @Override
  default Class<TeamViewStateEvent> getEventType() {
    return TeamViewStateEvent.class;
  }

  @Override
  void notify(TeamViewStateEvent event);
}
