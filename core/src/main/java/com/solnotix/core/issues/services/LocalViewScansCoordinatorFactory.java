/*
 * Supplies a new LocalViewScansCoordinatorImpl when LocalViewScansCoordinator is requested and
 * null for any other type, so the provider lookup can ask other factories.
 */
package com.solnotix.core.issues.services;

import com.solnotix.core.issues.LocalViewScansCoordinator;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalViewScansCoordinatorFactory implements ProviderFactory {
    @Nullable
    @Override
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        // Identity comparison: only the exact interface class matches, not a subtype or the
        // implementation class.
        if (providerInterface == LocalViewScansCoordinator.class) {
            return providerInterface.cast(new LocalViewScansCoordinatorImpl(serviceProvider));
        } else {
            return null;
        }
    }
}
