package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for capture providers.
 * <p>
 * Implement this interface to be able to participate in the
 * capture process.
 */
public interface CaptureProvider {

    /**
     * Return capture configuration for a project.
     * 
     * @param toCapture the {@link Resource} to be captured
     * @return {@link CaptureConfiguration}
     */
    CompletableFuture<CaptureConfiguration> getCaptureConfigurationAsync(
            @NotNull ImmutableSet<Resource> toCapture);

    /**
     * The synchronous form of getCaptureConfigurationAsync. It takes the same resources and is
     * expected to give the same configuration.
     */
    CaptureConfiguration getCaptureConfiguration(@NotNull ImmutableSet<Resource> toCapture);

}
