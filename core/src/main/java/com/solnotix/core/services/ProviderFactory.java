/*
 * Creates a provider of the requested class given a ServiceProvider; the result is nullable, so
 * callers must check it.
 */
package com.solnotix.core.services;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProviderFactory {
    @Nullable
    <T> T create(@NotNull Class<T> providerClass, @NotNull ServiceProvider serviceProvider);
}
