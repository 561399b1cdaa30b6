/*
 * Base for factories that each build one provider type. create answers only when asked for exactly
 * the interface from getInterfaceType and returns null otherwise. tryCreate wraps createProvider,
 * turning any Exception or NoClassDefFoundError into a logged warning and a null result.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractProviderFactory<I, T extends ProviderBase> implements ProviderFactory {

    private static final CSLogger logger = Logger.getLogger(AbstractProviderFactory.class.getName());

    @Nullable
    @Override
    public <R> R create(@NotNull final Class<R> providerInterface, @NotNull final ServiceProvider serviceProvider) {
        // Class objects are compared by identity, so a request for a sub- or super-interface of
        // getInterfaceType gets null.
        if (providerInterface == getInterfaceType()) {
            T instance = tryCreate(serviceProvider);
            // A null instance casts to null; an instance that does not implement the requested
            // interface throws ClassCastException here.
            R provider = providerInterface.cast(instance);
            return provider;
        }
        return null;
    }

    public T tryCreate(final ServiceProvider serviceProvider) {
        try {
            final T provider = createProvider(serviceProvider);
            return provider;
        } catch (NoClassDefFoundError | Exception e) {
            logger.warn(e);
            return null;
        }
    }

    protected abstract T createProvider(final ServiceProvider serviceProvider);

    protected abstract Class<I> getInterfaceType();

}
