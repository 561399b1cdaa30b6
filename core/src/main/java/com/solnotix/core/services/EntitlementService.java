/*
 * Contract for checking product entitlements, reading the cached entitlement, resetting
 * asynchronously and broadcasting entitlement state events filtered by a set of filters.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

public interface EntitlementService {
    void checkEntitlements();

    Entitlement getCachedProductEntitlement();

    ListenableFuture<Void> resetAsync();

    void broadcastEntitlementStateEvents(final Set<EntitlementStateEventFilter> entitlementStateEventFilterSet);

    /**
     * Returns a boxed Boolean rather than a primitive.
     */
    Boolean isStartupComplete();
}
