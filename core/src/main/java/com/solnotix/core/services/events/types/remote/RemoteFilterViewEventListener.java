/*
 * Ties listeners to RemoteFilterViewEvent through a default getEventType, leaving notify as the
 * single method a lambda implements.
 */
package com.solnotix.core.services.events.types.remote;

import com.solnotix.core.services.events.PluginEventListener;
import com.solnotix.core.services.events.types.DefaultEventFilter;

/**
 * Uses DefaultEventFilter, so both registration and raising must pass NO_FILTER.
 */
public interface RemoteFilterViewEventListener extends PluginEventListener<RemoteFilterViewEvent, DefaultEventFilter> {

  /**
   * Implementers need not override this; it always names RemoteFilterViewEvent.
   */
  @Override
  default Class<RemoteFilterViewEvent> getEventType() {
    return RemoteFilterViewEvent.class;
  }

  @Override
  void notify(RemoteFilterViewEvent event);
}
