/*
 * Builds an IssueCoordinatorImpl when asked for IssueCoordinator, and returns null for any other
 * requested type.
 */
package com.solnotix.core.scan;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueCoordinatorFactory implements ProviderFactory {
    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerType, @NotNull ServiceProvider serviceProvider) {
        // The check uses reference equality on the class, so only IssueCoordinator itself matches.
        // Subtypes and every other interface fall through to null.
        if (providerType == IssueCoordinator.class) {
            return providerType.cast(new IssueCoordinatorImpl(serviceProvider));
        }

        return null;
    }
}
