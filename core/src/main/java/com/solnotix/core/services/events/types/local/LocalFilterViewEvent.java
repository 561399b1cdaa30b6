/*
 * An immutable event naming one of two local filter actions; listeners branch on getEventType,
 * since no filter details travel with it.
 */
package com.solnotix.core.services.events.types.local;

import com.solnotix.core.services.events.PluginEvent;

/**
 * Raised by the local view's filter component when its filters are hidden or changed.
 */
public class LocalFilterViewEvent implements PluginEvent {
    public enum EventType {
        HIDE_LOCAL_FILTERS,
        LOCAL_FILTERS_CHANGED
    }

    /**
     * Set once, so a raised event cannot change under its listeners.
     */
    private final EventType eventType;

    public LocalFilterViewEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
