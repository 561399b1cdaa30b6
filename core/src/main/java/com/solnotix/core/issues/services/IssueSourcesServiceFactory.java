/*
 * Builds an IssueSourcesServiceImpl on the given ServiceProvider when asked for
 * IssueSourcesService; any other requested interface yields null.
 */
package com.solnotix.core.issues.services;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueSourcesServiceFactory implements ProviderFactory {

    @Override
    public <T> @Nullable T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == IssueSourcesService.class) {
            return providerInterface.cast(new IssueSourcesServiceImpl(serviceProvider));
        }

        return null;
    }
}
