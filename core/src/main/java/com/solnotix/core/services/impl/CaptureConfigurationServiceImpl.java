/*
 * Combines capture configurations from every registered capture provider into one, either
 * asynchronously or in a blocking call. The async path starts every provider's request at once,
 * waits for all of them, then merges the results on another thread. The blocking path asks
 * providers one at a time and merges them in a fixed order keyed by provider class name. Both
 * paths fold the configurations together with the builder's merge.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.CaptureConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.providers.CaptureProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation for {@link CaptureConfigurationService}.
 */
public class CaptureConfigurationServiceImpl
    extends ProviderBase
    implements CaptureConfigurationService {

    public CaptureConfigurationServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public CompletableFuture<CaptureConfiguration>
    getCaptureConfigurationAsync(ImmutableSet<Resource> resources) {
        ImmutableList<CaptureProvider> providers =
            getServiceProvider().getProviders(CaptureProvider.class);

        List<CompletableFuture<CaptureConfiguration>> results = new ArrayList<>();

        for (CaptureProvider provider : providers) {
            results.add(provider.getCaptureConfigurationAsync(resources));
        }

        // If any provider's future fails, allOf fails too, so the merge step is skipped and the
        // returned future completes exceptionally.
        CompletableFuture<Void> allComplete =
                CompletableFuture.allOf(results.toArray(new CompletableFuture[0]));

        // With no executor argument, the merge runs on the common fork-join pool.
        return allComplete.thenApplyAsync(v -> aggregate(results));
    }

    @Override
    public CaptureConfiguration
    getCaptureConfiguration(@NotNull ImmutableSet<Resource> resources) {
        ImmutableList<CaptureProvider> providers =
            getServiceProvider().getProviders(CaptureProvider.class);

        // Sort by provider name to stabilize output
        SortedMap<String, CaptureConfiguration> sorted = new TreeMap<>();
        for (CaptureProvider provider : providers) {
            CaptureConfiguration captureConfig = provider.getCaptureConfiguration(resources);
            // Keying by class name means that when two providers share a class, only the later
            // result is kept.
            sorted.put(provider.getClass().getName(), captureConfig);
        }

        // With no providers, the default instance is returned unchanged.
        CaptureConfiguration aggregatedResult = CaptureConfiguration.getDefaultInstance();
        for (CaptureConfiguration captureConfiguration : sorted.values()) {
            aggregatedResult = merge(aggregatedResult, captureConfiguration);
        }

        return aggregatedResult;
    }

    private CaptureConfiguration aggregate(List<CompletableFuture<CaptureConfiguration>> results) {
        if (results.isEmpty()) {
            return CaptureConfiguration.getDefaultInstance();
        }

        CaptureConfiguration.Builder mergedResult = CaptureConfiguration.newBuilder();
        // Every future is already complete here, so each callback runs at once on this thread,
        // before build is called.
        results.forEach(result -> result.whenComplete((r, error) -> mergedResult.mergeFrom(r)));
        return mergedResult.build();
    }

    private CaptureConfiguration merge(CaptureConfiguration config1, CaptureConfiguration config2) {
        CaptureConfiguration.Builder builder = CaptureConfiguration.newBuilder(config1);
        builder.mergeFrom(config2);
        return builder.build();
    }
}
