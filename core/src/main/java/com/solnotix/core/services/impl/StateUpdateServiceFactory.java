/*
 * Creates a StateUpdateServiceImpl for the given service provider when exactly StateUpdateService
 * is requested, and returns null for any other interface.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StateUpdateService;

import org.jetbrains.annotations.NotNull;

public class StateUpdateServiceFactory implements ProviderFactory {
    @Override
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == StateUpdateService.class) {
            return providerInterface.cast(new StateUpdateServiceImpl(serviceProvider));
        }
        else {
            return null;
        }
    }
}
