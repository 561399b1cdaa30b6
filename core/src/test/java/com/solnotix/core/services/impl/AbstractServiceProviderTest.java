/*
 * Checks AbstractServiceProvider's lookup rules with a registry given no prepared services and the
 * SystemWrapperFactory. A service is built by its factory on first lookup and the same instance
 * comes back afterwards. Replacement is accepted only before that first lookup, and reset forgets
 * both the built instances and the replacements.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.wrapper.SystemWrapper;
import com.solnotix.core.wrapper.factory.SystemWrapperFactory;
import com.solnotix.core.wrapper.internal.SystemWrapperImpl;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The registry rules every job rests on, with a caller's registry that serves the core's own factories.
 */
class AbstractServiceProviderTest {

    @Test
    void servesFactoryInstancesOnceAndRefusesUnknownServices() {
        // The map is empty, so SystemWrapper can only come from the factory, which builds a
        // SystemWrapperImpl.
        AbstractServiceProvider registry = registry(Map.of(), new SystemWrapperFactory());
        SystemWrapper first = registry.getService(SystemWrapper.class);
        assertInstanceOf(SystemWrapperImpl.class, first);
        assertSame(first, registry.getService(SystemWrapper.class));
        // Nothing serves Runnable, so the lookup throws IllegalArgumentException rather than
        // returning null.
        assertThrows(IllegalArgumentException.class, () -> registry.getService(Runnable.class));
    }

    @Test
    void overrideIsTakenBeforeTheFirstLookupAndRefusedAfterIt() {
        AbstractServiceProvider registry = registry(Map.of(), new SystemWrapperFactory());
        SystemWrapper replacement = new SystemWrapperImpl(registry);
        registry.replaceService(SystemWrapper.class, replacement);
        assertSame(replacement, registry.getService(SystemWrapper.class));
        // Once the service has been looked up, even replacing it with the same instance is refused
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> registry.replaceService(SystemWrapper.class, replacement));
    }

    @Test
    void resetDropsInstancesAndOverrides() {
        AbstractServiceProvider registry = registry(Map.of(), new SystemWrapperFactory());
        SystemWrapper replacement = new SystemWrapperImpl(registry);
        registry.replaceService(SystemWrapper.class, replacement);
        registry.getService(SystemWrapper.class);

        registry.reset();

        // After reset the lookup builds a new instance through the factory instead of returning
        // the earlier replacement.
        SystemWrapper fresh = registry.getService(SystemWrapper.class);
        assertNotSame(replacement, fresh);
        assertInstanceOf(SystemWrapperImpl.class, fresh);
    }
}
