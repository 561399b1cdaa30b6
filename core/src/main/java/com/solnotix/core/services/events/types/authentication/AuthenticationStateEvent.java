/*
 * Carries an Authentication value in a public final field, set once by the constructor, for
 * authentication state listeners.
 */
package com.solnotix.core.services.events.types.authentication;

import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.services.events.PluginEvent;

public class AuthenticationStateEvent implements PluginEvent {
    public final Authentication authentication;

    public AuthenticationStateEvent(Authentication authentication) {
        this.authentication = authentication;
    }
}
