package com.solnotix.core.scan.service;

import com.solnotix.core.services.event.EventService;

/**
 * Manages a Scan's state as it progresses through its scan lifecycle.
 */
public interface ScanStateService extends EventService<ScanStateChangedEvent> {
}
