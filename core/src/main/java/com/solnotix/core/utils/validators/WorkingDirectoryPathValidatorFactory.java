/*
 * Returns a WorkingDirectoryPathValidatorImpl bound to the given service provider when asked for
 * WorkingDirectoryPathValidator, and null otherwise.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkingDirectoryPathValidatorFactory implements ProviderFactory {

    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == WorkingDirectoryPathValidator.class) {
            // The validator keeps the serviceProvider because it looks up
            // ControllerExtractionService through it during each path check.
            return providerInterface.cast(new WorkingDirectoryPathValidatorImpl(serviceProvider));
        }
        return null;
    }
}
