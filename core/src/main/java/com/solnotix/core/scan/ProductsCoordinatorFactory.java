/*
 * Maps ProductsCoordinator requests to a new ProductsCoordinatorImpl. ProductsTabPresenterProvider
 * requests resolve to whatever the service provider returns for ProductsCoordinator. Any other
 * type gets null.
 */
package com.solnotix.core.scan;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.ProductsTabPresenterProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductsCoordinatorFactory implements ProviderFactory {
    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerType, @NotNull ServiceProvider serviceProvider) {
        if (providerType == ProductsCoordinator.class) {
            return providerType.cast(new ProductsCoordinatorImpl(serviceProvider));
        }

        // This branch does not build a second coordinator. It asks the service provider for the
        // ProductsCoordinator service, which ProductsCoordinatorImpl can satisfy because it
        // implements both interfaces.
        if (providerType == ProductsTabPresenterProvider.class) {
            return providerType.cast(serviceProvider.getService(ProductsCoordinator.class));
        }

        return null;
    }
}
