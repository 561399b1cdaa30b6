/*
 * Implements the scan configuration operations by building requests tagged with the current
 * analysis context id and sending them to the controller's ConfigurationService, which is looked
 * up anew for every call and may be absent. Two AtomicReference caches hold the last successful
 * configuration list and scan type list. The async getters serve a non-empty cached list directly
 * and otherwise fetch the list and refill the cache. Creating, storing and deleting clear the
 * configuration cache and trigger a refetch, while any entitlement event clears the scan type
 * cache. Form results reach callers through Consumer callbacks rather than returned futures.
 */
package com.solnotix.core.services.scan;

import com.solnotix.controller.ConfigId;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.config.DeleteScanConfigRequest;
import com.solnotix.controller.services.config.DeleteScanConfigResponse;
import com.solnotix.controller.services.config.GetScanConfigListRequest;
import com.solnotix.controller.services.config.GetScanConfigListResponse;
import com.solnotix.controller.services.config.GetScanConfigRequest;
import com.solnotix.controller.services.config.GetScanConfigResponse;
import com.solnotix.controller.services.config.GetScanFormResponse;
import com.solnotix.controller.services.config.GetScanTypesRequest;
import com.solnotix.controller.services.config.GetScanTypesResponse;
import com.solnotix.controller.services.config.NewScanConfigRequest;
import com.solnotix.controller.services.config.StoreScanFormRequest;
import com.solnotix.controller.services.config.StoreScanFormResponse;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.converters.scan.configuration.ScanConfigGroupConverter;
import com.solnotix.core.models.converters.scan.configuration.ScanConfigTypeConverter;
import com.solnotix.core.models.converters.scan.configuration.ScanConfigurationConverter;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.solnotix.core.scan.configuration.ScanConfigurationGroup;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanConfigurationServiceImpl extends ProviderBase implements ScanConfigurationService {

    //----------------------------------------
    // Member Fields
    //----------------------------------------

    private static final CSLogger logger = Logger.getLogger(ScanConfigurationServiceImpl.class.getName());

    /**
     * Last successful configuration list. It is null before the first fetch and after any clear,
     * and only success results are stored, so an error result is never served from here.
     */
    private final AtomicReference<Result<List<ScanConfiguration>>> scanConfigurationsCache = new AtomicReference<>();
    /**
     * Same contract as the configuration cache, but for scan types. handleEntitlementEvent clears
     * it so that the next getScanTypesAsync asks the controller again.
     */
    private final AtomicReference<Result<List<ScanConfigType>>> scanConfigTypesCache = new AtomicReference<>();

    //----------------------------------------
    // Constructor
    //----------------------------------------

    public ScanConfigurationServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);

        // Listens for entitlement state events of every product. Each event clears only the scan
        // type cache, never the configuration cache.
        getServiceProvider().getService(PluginEventService.class)
            .addPluginEventListener((EntitlementStateEventListener) event -> {
                handleEntitlementEvent(event);
            },
            EntitlementStateEventFilter.ALL_PRODUCTS);
    }

    //----------------------------------------
    // Public Methods
    //----------------------------------------

    public ListenableFuture<Result<List<ScanConfiguration>>> getScanConfigurationsAsync() {
        Result<List<ScanConfiguration>> cachedScanConfigurationResults = scanConfigurationsCache.get();
        // A cached empty list does not count as a hit, so with zero configurations every call goes
        // back to the controller.
        if (cachedScanConfigurationResults != null && !cachedScanConfigurationResults.value().isEmpty()) {
            return Futures.immediateFuture(cachedScanConfigurationResults);
        }
        // The request, and with it the context id lookup, is built even when the configuration
        // service turns out to be absent.
        final GetScanConfigListRequest request =
                GetScanConfigListRequest.newBuilder().setContextId(getContextId()).build();

        ConfigurationService configService = getConfigurationService();
        if (configService != null) {
            // The controller call is made inside the Fluent chain, and its response is handed to
            // the handler, which converts it and refreshes the cache.
            return Fluent.beginOnBackgroundThread()
                .thenAsync((unused) -> {
                    return configService.getScanConfigList(request);
                })
                .thenAsync(this::handleGetScanScanConfigListResponse)
                .toFuture();
        } else {
            // With no configuration service the caller gets a successful empty list. It is not
            // cached, so a later call tries the controller again.
            return Futures.immediateFuture(new Result<>(List.of()));
        }
    }

    private ListenableFuture<Result<List<ScanConfiguration>>> handleGetScanScanConfigListResponse(GetScanConfigListResponse response) {
        // An error becomes a Result carrying the controller's message and leaves the cache
        // untouched, so the next call retries.
        if (response.hasError()) {
            return Futures.immediateFuture(new Result<>(response.getError().getMessage()));
        } else {
            // Only the names in the response are used; each name becomes a configuration through
            // ScanConfiguration::getDefault, in response order.
            var configs = response.getNamesList().stream().map(ScanConfiguration::getDefault).collect(Collectors.toList());
            scanConfigurationsCache.set(new Result<>(configs));
            return Futures.immediateFuture(new Result<>(configs));
        }
    }

    public ListenableFuture<Result<List<ScanConfigType>>> getScanTypesAsync() {

        // Same cache rule as getScanConfigurationsAsync: a non-empty cached list is returned at
        // once, and otherwise the controller is asked.
        Result<List<ScanConfigType>> cachedScanTypeResult = scanConfigTypesCache.get();
        if (cachedScanTypeResult != null && !cachedScanTypeResult.value().isEmpty()) {
            return Futures.immediateFuture(cachedScanTypeResult);
        }

        final GetScanTypesRequest request = GetScanTypesRequest.newBuilder().setContextId(getContextId()).build();

        ConfigurationService configService = getConfigurationService();
        if (configService != null) {
            return Fluent.beginOnBackgroundThread()
                .thenAsync((unused) -> {
                    return configService.getScanTypes(request);
                })
                .thenAsync(this::handleGetScanTypesResponse)
                .toFuture();
        } else {
            return Futures.immediateFuture(new Result<>(List.of()));
        }
    }

    private ListenableFuture<Result<List<ScanConfigType>>> handleGetScanTypesResponse(GetScanTypesResponse response) {
        if (response.hasError()) {
            return Futures.immediateFuture(new Result<>(response.getError().getMessage()));
        } else {
            // Each controller scan type is converted to the core model with a fresh
            // ScanConfigTypeConverter, keeping response order.
            var scanTypes = response.getScanTypesList().stream()
                    .map(x -> new ScanConfigTypeConverter().convert(x))
                    .collect(Collectors.toList());
            scanConfigTypesCache.set(new Result<>(scanTypes));
            return Futures.immediateFuture(new Result<>(scanTypes));
        }
    }

    public void createNewScanConfiguration(ScanConfigType scanConfigType, Consumer<Result<ScanConfigurationFormModel>> postCreateAction) {
        // The type is resolved on the calling thread before anything is scheduled. If convertBack
        // returns null, requireNonNull throws NullPointerException here and no request is made.
        ScanConfig.ScanType.Type type = Objects.requireNonNull(new ScanConfigTypeConverter().convertBack(scanConfigType)).getType();
        Fluent.beginOnBackgroundThread()
            .then((Supplier<Object>) () -> {

                final NewScanConfigRequest request =
                        NewScanConfigRequest.newBuilder().setContextId(getContextId()).setScanType(type).build();

                ConfigurationService configService = getConfigurationService();
                if (configService != null) {
                    // The controller's newScanForm future is transformed by
                    // handleScanConfigResponse, which hands the new form to postCreateAction under
                    // a fresh random UUID key.
                    return Fluent.beginOnBackgroundThread()
                            .then((Supplier<ListenableFuture>) () -> MoreFutures.transform(configService.newScanForm(request), (response) -> {
                                return handleScanConfigResponse(UUID.randomUUID().toString(), response,  postCreateAction);
                            }));
                }
                // With no configuration service a cancelled future is returned, and
                // postCreateAction is not called.
                return Futures.immediateCancelledFuture();
            })
            .then((Runnable) () -> {
                // Clearing first forces getScanConfigurationsAsync past the cache, so it fetches
                // and re-caches the list. Its returned future is not kept.
                scanConfigurationsCache.set(null);
                getScanConfigurationsAsync();
            });
    }

    public void loadScanConfiguration(ScanConfigurationFormModel scanConfig, Consumer<Result<ScanConfigurationFormModel>> postLoadAction) {
        Fluent.beginOnBackgroundThread()
            .then((Supplier<Object>) () -> {

                // The lookup is by the name of the model's original scan configuration.
                final GetScanConfigRequest request =
                    GetScanConfigRequest.newBuilder()
                        .setContextId(getContextId())
                        .setSearchConfig(GetScanConfigRequest.Filter.newBuilder().setName(scanConfig.getOriginalScanConfig().getName()))
                        .build();

                ConfigurationService configService = getConfigurationService();
                if (configService != null) {
                    return Fluent.beginOnBackgroundThread()
                            .then((Supplier<ListenableFuture>) () -> MoreFutures.transform(configService.getScanForm(request), (response) -> {
                                // The model's existing key is carried over to the loaded form,
                                // where creation uses a new UUID instead.
                                return handleScanConfigResponse(scanConfig.getKey(), response,  postLoadAction);
                            }));
                }
                // No configuration service means a cancelled future and no call to postLoadAction.
                // Unlike creation, loading never touches the configuration cache.
                return Futures.immediateCancelledFuture();
            });
    }

    /**
     * Runs on the calling thread and blocks on each request in turn, all stores first and then all
     * deletes. A failure is reported and the loop continues. For example, with three changed items
     * where the second fails, the callback gets one error message and no empty string.
     */
    public void updateStoredConfigurations(List<ScanConfiguration> scanConfigurations, List<ScanConfiguration> deleted, Consumer<String> postUpdateCallback) {

        // The context id is read once, so every store and delete in this batch uses the same one.
        AnalysisContext.Id contextId = getContextId();
        boolean failed = false;

        for (ScanConfiguration scanConfig : scanConfigurations) {
            try {
                // get() waits for the controller. An error from the controller shows up through
                // hasError, while a failed future throws and lands in the catch.
                StoreScanFormResponse result = storeScanConfiguration(scanConfig, contextId).get();
                if (result.hasError()) {
                    failed = true;
                    postUpdateCallback.accept(result.getError().getMessage());
                }
            } catch (Exception e) {
                failed = true;
                // Without a configuration service, get() on the failed future throws
                // ExecutionException, whose message is the cause's toString. The callback then
                // receives "Error storing configuration: java.lang.Exception: ConfigurationService
                // is null".
                postUpdateCallback.accept("Error storing configuration: " + e.getMessage());
            }
        }

        for (ScanConfiguration scanConfig : deleted) {
            try {
                DeleteScanConfigResponse result = deleteScanConfiguration(scanConfig, contextId).get();
                if (result.hasError()) {
                    failed = true;
                    postUpdateCallback.accept(result.getError().getMessage());
                }
            } catch (Exception e) {
                failed = true;
                postUpdateCallback.accept("Error deleting configuration: " + e.getMessage());
            }
        }

        // The cache is cleared and refetched even when items failed, because other items in the
        // batch may already have been stored. The refetch is not awaited.
        scanConfigurationsCache.set(null);
        getScanConfigurationsAsync();
        // An empty string, meaning success, is passed only when no item failed.
        if (!failed) {
            postUpdateCallback.accept("");
        }
    }

    private ListenableFuture<StoreScanFormResponse> storeScanConfiguration(ScanConfiguration scanConfig, AnalysisContext.Id contextId) {

        ScanConfig.ScanType scanConfigType = new ScanConfigTypeConverter().convertBack(scanConfig.getScanType());

        // The config id carries name, id and location, whereas deletion sends only name and id.
        StoreScanFormRequest.Builder request = StoreScanFormRequest.newBuilder()
                .setContextId(contextId)
                .setConfigId(ConfigId.newBuilder()
                        .setName(scanConfig.getName())
                        .setId(scanConfig.getId())
                        .setLocation(scanConfig.getLocation())
                        .build())
                .setScanType(scanConfigType);

        var groupConverter = new ScanConfigGroupConverter();
        // Each group is converted and added in the order getGroups returns them.
        for (ScanConfigurationGroup group : scanConfig.getGroups()) {
            request.addGroups(groupConverter.convertBack(group));
        }

        var configurationService = getConfigurationService();
        if (configurationService != null) {
            return configurationService.storeScanForm(request.build());
        } else {
            // Returned as a failed future rather than thrown, so updateStoredConfigurations
            // reports it through its catch.
            return Futures.immediateFailedFuture(new Exception("ConfigurationService is null"));
        }
    }

    private ListenableFuture<DeleteScanConfigResponse> deleteScanConfiguration(ScanConfiguration scanConfigId, AnalysisContext.Id contextId) {
        DeleteScanConfigRequest.Builder request = DeleteScanConfigRequest.newBuilder()
                .setContextId(contextId)
                .setConfigId(ConfigId.newBuilder()
                        .setName(scanConfigId.getName())
                        .setId(scanConfigId.getId())
                        .build());

        var configurationService = getConfigurationService();
        if (configurationService != null) {
            return configurationService.deleteScanConfig(request.build());
        } else {
            // Same failed-future handling as storing; the message reaches the callback with the
            // "Error deleting configuration" prefix.
            return Futures.immediateFailedFuture(new Exception("ConfigurationService is null"));
        }
    }

    /**
     * The id string is sent as the filter's name, the same field loadScanConfiguration fills from
     * a configuration name. Nothing here is cached.
     */
    public ListenableFuture<Result<ScanConfig>> getScanConfigForId(String scanConfigId) {

        return Fluent.beginOnBackgroundThread()
            .thenAsync((unused) -> {
                final GetScanConfigRequest request =
                    GetScanConfigRequest.newBuilder()
                        .setContextId(getContextId())
                        .setSearchConfig(GetScanConfigRequest.Filter.newBuilder().setName(scanConfigId))
                        .build();

                ConfigurationService configurationService = getConfigurationService();
                if (configurationService != null) {
                    return configurationService.getScanConfig(request);
                }
                // A missing service yields a failed future here, not an error Result.
                return Futures.immediateFailedFuture(new Exception("ConfigurationService is null"));
            })
            .thenAsync((result) -> {
                // The chain passes the response on as a plain object, so it is cast back before
                // its error check.
                GetScanConfigResponse response = (GetScanConfigResponse)result;
                if (response.hasError()) {
                    return Futures.immediateFuture(new Result<>(response.getError().getMessage()));
                } else {
                    return Futures.immediateFuture(new Result<>(response.getScanConfig()));
                }
            })
            .toFuture();
    }

    public ListenableFuture<Boolean> anyScanConfigsAvailable() {
        // Reuses getScanConfigurationsAsync, so a non-empty cached list answers without a
        // controller call.
        return Fluent.begin(getScanConfigurationsAsync())
                .thenAsync((result) -> {
                    Result<List<ScanConfiguration>> configListResult = (Result<List<ScanConfiguration>>)result;
                    // True only for a successful, non-empty list. An error result, a missing
                    // service (which gives an empty list) or zero configurations all give false.
                    if (!configListResult.hasError() && !configListResult.value().isEmpty()) {
                        return Futures.immediateFuture(true);
                    }
                    return Futures.immediateFuture(false);
                })
                .toFuture();
    }

    //----------------------------------------
    // Private Methods
    //----------------------------------------

    public void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent) {

        // Clear the cache so we can fetch the latest scan configuration types from the controller.
        scanConfigTypesCache.set(null);
    }

    /**
     * Shared by create and load. An error goes to the callback as an error Result and returns
     * false. Otherwise the converted form is wrapped with the given key and the true flag, passed
     * on, and returns true. The boolean becomes the transformed future's value. If the converter
     * returns null, requireNonNull throws and the callback is not called.
     */
    private boolean handleScanConfigResponse (String key, GetScanFormResponse getScanFormResponse, Consumer<Result<ScanConfigurationFormModel>> postBackAction) {
        if (getScanFormResponse.hasError()) {
            postBackAction.accept(new Result<>(getScanFormResponse.getError().getMessage()));
            return false;
        } else {
            ScanConfigurationFormModel scanConfig = new ScanConfigurationFormModel(
                key,
                Objects.requireNonNull(new ScanConfigurationConverter().convert(getScanFormResponse.getScanForm())),
                true
            );
            postBackAction.accept(new Result<>(scanConfig));
            return true;
        }
    }

    private @Nullable ConfigurationService getConfigurationService() {
        // Looked up on every call rather than stored, so a configuration service that appears or
        // goes away later is seen by the next operation. Each miss is logged as an error.
        ConfigurationService configService = getServiceProvider()
            .getService(ControllerClientService.class)
            .getConfigurationService()
            .orElse(null);

        if(configService == null) {
            logger.error("The configService request result was null.");
        }
        return configService;
    }

    private AnalysisContext.Id getContextId() {
        // Read fresh from AnalysisContextService on every call.
        return getServiceProvider().getService(AnalysisContextService.class).getContextId();
    }

    public Result<List<ScanConfiguration>> getScanConfigurationsCache() {
        // Returns the raw cache without fetching. It is null before a successful fetch or after a
        // clear, and never holds an error Result.
        return scanConfigurationsCache.get();
    }

    public Result<List<ScanConfigType>> getScanConfigTypesCache() {
        // Same contract as getScanConfigurationsCache, for scan types; an entitlement event also
        // resets it to null.
        return scanConfigTypesCache.get();
    }

}
