/*
 * Listeners for ScanConfigStateEvent, filtered by ScanConfigStateEventFilter, so a lambda only
 * needs notify.
 */
package com.solnotix.core.services.events.types.scanConfig;

import com.solnotix.core.services.events.PluginEventListener;

/**
 * Fixes the event type, so registration picks the scan configuration listener list.
 */
public interface ScanConfigStateEventListener extends PluginEventListener<ScanConfigStateEvent, ScanConfigStateEventFilter> {

  /**
   * Implementers inherit this unless they override it.
   */
  @Override
  default Class<ScanConfigStateEvent> getEventType() {
    return ScanConfigStateEvent.class;
  }

  @Override
  void notify(ScanConfigStateEvent event);
}
