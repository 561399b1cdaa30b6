/*
 * Keeps the ServiceProvider given at construction for subclasses, which call getServiceProvider to
 * look up other services when they need them.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

public class ProviderBase {
    @NotNull
    private final ServiceProvider serviceProvider;

    public ProviderBase(@NotNull final ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    protected final @NotNull
    ServiceProvider getServiceProvider() {
        return serviceProvider;
    }
}
