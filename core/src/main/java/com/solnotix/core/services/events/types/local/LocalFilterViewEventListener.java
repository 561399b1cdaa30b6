/*
 * Binds the listener to LocalFilterViewEvent with DefaultEventFilter as its filter type, so its
 * filter set holds DefaultEventFilter values such as the one in NO_FILTER.
 */
package com.solnotix.core.services.events.types.local;

import com.solnotix.core.services.events.PluginEventListener;
import com.solnotix.core.services.events.types.DefaultEventFilter;

public interface LocalFilterViewEventListener extends PluginEventListener<LocalFilterViewEvent, DefaultEventFilter> {

  @Override
  default Class<LocalFilterViewEvent> getEventType() {
    return LocalFilterViewEvent.class;
  }

  @Override
  void notify(LocalFilterViewEvent event);
}
