/*
 * Binds the listener to EntitlementStateEvent through a default getEventType, so implementers
 * write only notify and are filed under that class.
 */
package com.solnotix.core.services.events.types.product;

import com.solnotix.core.services.events.PluginEventListener;

public interface EntitlementStateEventListener extends PluginEventListener<EntitlementStateEvent, EntitlementStateEventFilter> {

  @Override
  default Class<EntitlementStateEvent> getEventType() {
    return EntitlementStateEvent.class;
  }

  @Override
  void notify(EntitlementStateEvent event);
}
