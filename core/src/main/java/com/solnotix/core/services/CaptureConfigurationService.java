package com.solnotix.core.services;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.CompletableFuture;

/**
 * Blocking and future-based forms of the same lookup, both taking an immutable resource set. Use
 * the asynchronous form where the caller must not block.
 */
public interface CaptureConfigurationService {
    /**
     * Get the capture configuration asynchronously.
     *
     * @param resources resources to build the capture configuration from.
     * @return a completable future that will have an instance of the capture configuration
     */
    CompletableFuture<CaptureConfiguration> getCaptureConfigurationAsync(ImmutableSet<Resource> resources);

    /**
     * Get the capture configuration synchronously
     *
     * @param resources resources to build the capture configuration from
     * @return an instance of the capture configuration
     */
    CaptureConfiguration getCaptureConfiguration(ImmutableSet<Resource> resources);
}
