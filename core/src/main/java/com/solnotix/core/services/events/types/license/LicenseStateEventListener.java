/*
 * Binds the listener to LicenseStateEvent through a default getEventType, leaving only notify to
 * implement.
 */
package com.solnotix.core.services.events.types.license;

import com.solnotix.core.services.events.PluginEventListener;

public interface LicenseStateEventListener extends PluginEventListener<LicenseStateEvent, LicenseStateEventFilter> {

  @Override
  default Class<LicenseStateEvent> getEventType() {
    return LicenseStateEvent.class;
  }

  @Override
  void notify(LicenseStateEvent event);
}
