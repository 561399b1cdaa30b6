/*
 * Fixes the event type to AuthenticationStateEvent, so implementers write only notify and are
 * filed under that class by the event service.
 */
package com.solnotix.core.services.events.types.authentication;

import com.solnotix.core.services.events.PluginEventListener;

public interface AuthenticationStateEventListener extends PluginEventListener<AuthenticationStateEvent, AuthenticationStateEventFilter> {

    @Override
    default Class<AuthenticationStateEvent> getEventType() {
        return AuthenticationStateEvent.class;
    }

    @Override
    void notify(AuthenticationStateEvent event);
}
