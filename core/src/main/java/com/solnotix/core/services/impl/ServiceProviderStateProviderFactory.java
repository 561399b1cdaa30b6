/*
 * Returns a ServiceProviderStateProvider wrapping the given service provider only when the
 * requested interface is exactly PlugInStateProvider; any other class yields null.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

public class ServiceProviderStateProviderFactory implements ProviderFactory {
    @Override
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        // Class identity is compared, so requesting BackgroundWorkStateProvider or
        // DelayedPlugInStateProvider returns null even though the created object implements both.
        if (providerInterface == PlugInStateProvider.class) {
            return providerInterface.cast(new ServiceProviderStateProvider(serviceProvider));
        }
        else {
            return null;
        }
    }
}
