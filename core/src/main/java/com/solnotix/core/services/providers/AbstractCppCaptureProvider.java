package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract capture provider for C/C++ projects.
 * 
 * <p>
 * This abstract class provides a default implementation for {@link
 * CaptureProvider#getCaptureConfiguration(ImmutableSet)} and {@link
 * CaptureProvider#getCaptureConfigurationAsync(ImmutableSet)}.
 * </p>
 */
public abstract class AbstractCppCaptureProvider extends ProviderBase
        implements CaptureProvider {

    /**
     * Passes the service provider to ProviderBase.
     */
    public AbstractCppCaptureProvider(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /*
     * @see
     * com.solnotix.core.services.providers.CaptureProvider#getCaptureConfiguration(
     * com.google.common.collect.ImmutableSet)
     */
    @Override
    public CaptureConfiguration getCaptureConfiguration(
            @NotNull ImmutableSet<Resource> toCapture) {
        // Runs on the caller's thread.
        return createCaptureConfiguration(toCapture);
    }

    /*
     * @see
     * com.solnotix.core.services.providers.CaptureProvider#getCaptureConfigurationAsync(
     * com.google.common.collect.ImmutableSet)
     */
    @Override
    public CompletableFuture<CaptureConfiguration> getCaptureConfigurationAsync(
            @NotNull ImmutableSet<Resource> toCapture) {
        // With no executor given, supplyAsync runs on the common ForkJoinPool, so
        // createCaptureConfiguration must be callable from a pool thread. If it throws, the future
        // completes exceptionally.
        return CompletableFuture.supplyAsync(() -> createCaptureConfiguration(toCapture));
    }
    
    /**
     * Creates a capture configuration.
     * 
     * @param toCapture source files for which the configuration is constructed.
     * @return {@link CaptureConfiguration}
     */
    protected abstract CaptureConfiguration createCaptureConfiguration(
            @NotNull ImmutableSet<Resource> toCapture);
    
}
