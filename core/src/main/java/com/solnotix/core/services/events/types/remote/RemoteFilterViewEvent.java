/*
 * Carries only which of the two team filter actions happened, for listeners to switch on, the same
 * shape as the local filter event.
 */
package com.solnotix.core.services.events.types.remote;

import com.solnotix.core.services.events.PluginEvent;

/**
 * Raised by the team view's filter component when its filters are hidden or changed.
 */
public class RemoteFilterViewEvent implements PluginEvent {
    public enum EventType {
        HIDE_REMOTE_FILTERS,
        REMOTE_FILTERS_CHANGED
    }

    /**
     * Final, so every listener sees the same action.
     */
    private final EventType eventType;

    public RemoteFilterViewEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
