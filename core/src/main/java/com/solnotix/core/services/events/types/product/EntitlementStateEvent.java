/*
 * Carries an Entitlement value in a public final field, set by the constructor, for entitlement
 * state listeners.
 */
package com.solnotix.core.services.events.types.product;

import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.services.events.PluginEvent;

public class EntitlementStateEvent implements PluginEvent {
    public final Entitlement entitlement;

    public EntitlementStateEvent(Entitlement entitlement) {
        this.entitlement = entitlement;
    }
}
