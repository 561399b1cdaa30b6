/*
 * Creates an entitlement service bound to the given service provider when exactly that interface
 * is requested, and returns null for any other.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for creating {@link EntitlementServiceImpl} instances.
 */
public class EntitlementServiceFactory implements ProviderFactory {
    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == EntitlementService.class) {
            // Each request builds a new instance.
            return providerInterface.cast(new EntitlementServiceImpl(serviceProvider));
        }

        return null;
    }
}
