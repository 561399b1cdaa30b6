package com.solnotix.core.editor.service;

import com.solnotix.core.services.event.EventService;

/**
 * The editor event service.
 */
public interface EditorEventService extends EventService<EditorEvent> {
}
