/*
 * Creates a StateResetServiceImpl for the given service provider when exactly StateResetService is
 * requested, and returns null for any other interface.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StateResetService;

import org.jetbrains.annotations.NotNull;

public class StateResetServiceFactory  implements ProviderFactory {
    @Override
    public <T>
    T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        // Class identity is compared, so any subtype or supertype request falls through to null.
        if (providerInterface == StateResetService.class) {
            return providerInterface.cast(new StateResetServiceImpl(serviceProvider));
        }
        else {
            return null;
        }
    }
}
