/*
 * Creates a new ToolStateService bound to the given service provider when that exact class is
 * requested, and returns null for any other requested type.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolStateServiceFactory implements ProviderFactory {

    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == ToolStateService.class) {
            return providerInterface.cast(new ToolStateService(serviceProvider));
        }
        return null;
    }

}
