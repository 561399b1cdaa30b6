/*
 * Abstract base that joins ProviderBase's access to services with AnalysisContextService and adds
 * one more asynchronous query that every subclass must implement; it holds no state of its own
 * beyond what ProviderBase keeps.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Base for the IDE's analysis context service, adding the resources of the open projects that a
 * full scan sends.
 */
public abstract class AbstractAnalysisContextService extends ProviderBase implements AnalysisContextService {
    /**
     * Protected, so only subclasses construct it; the provider goes straight to ProviderBase.
     */
    protected AbstractAnalysisContextService(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * The resources of the open projects; called on the main thread.
     */
    public abstract ListenableFuture<ImmutableSet<Resource>> getOpenProjectResourcesAsync();
}
