/*
 * Creates a StandardEditionLicenseServiceImpl bound to the given service provider when exactly
 * StandardEditionLicenseService is requested, and returns null for every other interface.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StandardEditionLicenseService;

import org.jetbrains.annotations.NotNull;

public class StandardEditionLicenseServiceFactory implements ProviderFactory {
    @Override
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface != StandardEditionLicenseService.class) {
            return null;
        }

        // The cast cannot fail here, because the created object implements the one interface that
        // passed the check above.
        return providerInterface.cast(new StandardEditionLicenseServiceImpl(serviceProvider));
    }
}
