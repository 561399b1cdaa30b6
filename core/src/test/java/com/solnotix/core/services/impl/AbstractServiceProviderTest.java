package com.solnotix.core.services.impl;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.wrapper.SystemWrapper;
import com.solnotix.core.wrapper.factory.SystemWrapperFactory;
import com.solnotix.core.wrapper.internal.SystemWrapperImpl;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registry rules every job rests on, with a caller's registry that serves the core's own factories.
 */
class AbstractServiceProviderTest {

    static class Registry extends AbstractServiceProvider {
        private final ImmutableList<ProviderFactory> factories = ImmutableList.of(new SystemWrapperFactory());

        @Override
        protected <T> T getServiceImpl(@NotNull Class<T> clazz) {
            for (ProviderFactory factory : factories) {
                T service = factory.create(clazz, this);
                if (service != null) {
                    return service;
                }
            }
            return null;
        }

        @Override
        protected @NotNull <T> ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz) {
            return ImmutableList.of();
        }
    }

    @Test
    void servesFactoryInstancesOnceAndRefusesUnknownServices() {
        Registry registry = new Registry();
        SystemWrapper first = registry.getService(SystemWrapper.class);
        assertInstanceOf(SystemWrapperImpl.class, first);
        assertSame(first, registry.getService(SystemWrapper.class));
        assertThrows(IllegalArgumentException.class, () -> registry.getService(Runnable.class));
    }

    @Test
    void overrideIsTakenBeforeTheFirstLookupAndRefusedAfterIt() {
        Registry registry = new Registry();
        SystemWrapper replacement = new SystemWrapperImpl(registry);
        registry.replaceService(SystemWrapper.class, replacement);
        assertSame(replacement, registry.getService(SystemWrapper.class));
        assertThrows(IllegalStateException.class, () -> registry.replaceService(SystemWrapper.class, replacement));
    }

    @Test
    void resetDropsInstancesAndOverrides() {
        Registry registry = new Registry();
        SystemWrapper replacement = new SystemWrapperImpl(registry);
        registry.replaceService(SystemWrapper.class, replacement);
        registry.getService(SystemWrapper.class);

        registry.reset();

        SystemWrapper fresh = registry.getService(SystemWrapper.class);
        assertNotSame(replacement, fresh);
        assertInstanceOf(SystemWrapperImpl.class, fresh);
    }
}
