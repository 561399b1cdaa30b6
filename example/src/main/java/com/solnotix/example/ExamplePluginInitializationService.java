/*
 * Starts the core's plugin lifecycle for a caller outside an IDE. The constructor hands the
 * registry to the core's base class, and initialize only calls that base class's
 * attemptControllerStartup.
 */
package com.solnotix.example;

import com.solnotix.core.services.AbstractPluginInitializationService;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * The caller's start: the core's startup flow, begun as the IDE begins it.
 */
public class ExamplePluginInitializationService extends AbstractPluginInitializationService {

    public ExamplePluginInitializationService(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void initialize() {
        attemptControllerStartup();
    }
}
