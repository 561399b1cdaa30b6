package com.solnotix.core.services.internal.test;

import com.solnotix.core.services.ServiceProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows interception and replacement of individual services provided by the constructed
 * ServiceProvider.
 */
@VisibleForTesting
public interface TestableServiceProvider extends ServiceProvider {
    /**
     * Replaces the existing service that implements {@code providerInterface} with {@code
     * service}.
     * 
     * @param providerInterface the interface implemented by the service being replaced with {@code
     *     service} 
     * @param service the service to replace existing service with
     */
    <T> void replaceService(@NotNull Class<T> providerInterface, @Nullable T service);
    
    /**
     * Replaces the existing service that implements {@code providerInterface} with the service
     * supplied by {@code serviceSupplier}.
     * 
     * @param providerInterface the interface implemented by the service being replaced with the
     *     the service supplied by {@code serviceSupplier}.
     * @param serviceSupplier the supplier of the service to replace existing service with
     */
    <T> void replaceService(@NotNull Class<T> providerInterface, @NotNull Supplier<? extends T> serviceSupplier);

    /**
     * Replaces the existing providers that implement {@code providerInterface} with new providers.
     * 
     * @param providerInterface the interface implemented by the providers being replaced
     * @param providers the providers to replace existing providers with
     */
    <T> void replaceProviders(@NotNull Class<T> providerInterface, @NotNull ImmutableList<T> providers);
    
    /**
     * Replaces the existing providers that implement {@code providerInterface} with new providers
     * supplied by {@code providersSupplier}.
     * 
     * @param providerInterface the interface implemented by the provider being replaced
     * @param providersSupplier the supplier of the list of providers to replace the existing
     *     providers with
     */
    <T> void replaceProviders(@NotNull Class<T> providerInterface,
            @NotNull Supplier<? extends ImmutableList<T>> providersSupplier);
}
