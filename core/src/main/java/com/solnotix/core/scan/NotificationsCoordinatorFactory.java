/*
 * Maps NotificationsCoordinator requests to a new NotificationsCoordinatorImpl.
 * NotificationsPresenterProvider requests resolve to whatever the service provider returns for
 * NotificationsCoordinator. Anything else gets null.
 */
package com.solnotix.core.scan;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.NotificationsPresenterProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationsCoordinatorFactory implements ProviderFactory {
    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerType, @NotNull ServiceProvider serviceProvider) {
        if (providerType == NotificationsCoordinator.class) {
            return providerType.cast(new NotificationsCoordinatorImpl(serviceProvider));
        }

        // This branch does not construct a second instance. It asks the service provider for the
        // NotificationsCoordinator service and casts it, which works because
        // NotificationsCoordinatorImpl implements both interfaces.
        if (providerType == NotificationsPresenterProvider.class) {
            return providerType.cast(serviceProvider.getService(NotificationsCoordinator.class));
        }

        return null;
    }
}
