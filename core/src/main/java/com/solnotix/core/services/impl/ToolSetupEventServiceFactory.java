/*
 * Creates a ToolSetupEventServiceImpl for the given service provider when exactly
 * ToolSetupEventService is requested; any other interface yields null, as the Nullable annotation
 * declares.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ToolSetupEventService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolSetupEventServiceFactory implements ProviderFactory {

    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == ToolSetupEventService.class) {
            return providerInterface.cast(new ToolSetupEventServiceImpl(serviceProvider));
        } else {
            return null;
        }
    }
}
