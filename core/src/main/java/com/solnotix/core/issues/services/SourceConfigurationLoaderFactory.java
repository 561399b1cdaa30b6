/*
 * Supplies a new SourceConfigurationLoader when that exact class is requested and null for any
 * other type, so each request gets its own loader instance.
 */
package com.solnotix.core.issues.services;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SourceConfigurationLoaderFactory implements ProviderFactory {
    @Nullable
    @Override
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == SourceConfigurationLoader.class) {
            return providerInterface.cast(new SourceConfigurationLoader(serviceProvider));
        } else {
            return null;
        }
    }
}
