/*
 * Creates a configuration service bound to the given service provider, but only when the
 * configuration service interface itself is requested.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ConfigurationService;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for creating {@link ConfigurationServiceImpl} instances.
 */
public class ConfigurationServiceFactory implements ProviderFactory {
    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == ConfigurationService.class) {
            return providerInterface.cast(new ConfigurationServiceImpl(serviceProvider));
        }

        // Other interfaces, including subtypes, yield null because the check compares exact class
        // identity.
        return null;
    }
}
