package com.solnotix.core.services.scan;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.config.DeleteScanConfigResponse;
import com.solnotix.controller.services.config.GetScanConfigListResponse;
import com.solnotix.controller.services.config.StoreScanFormResponse;
import com.solnotix.controller.services.tool.Error;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ThreadingService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.impl.AbstractServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What the configurations dialog is told after it stores and deletes configurations: success only when all went through.
 */
class ScanConfigurationServiceImplTest {

    private static final ScanConfiguration CONFIG = new ScanConfiguration("Nightly", new ScanConfigType("Static analysis", ScanType.SIGMA, false), List.of(), "1", "");

    @BeforeAll
    static void runEverythingInline() {
        Threading.setThreadingServiceSupplier(() -> fake(ThreadingService.class, Map.of("isMainThread", false, "isBackgroundThread", false,
            "switchToMainThreadAsync", Futures.immediateVoidFuture(), "switchToBackgroundThreadAsync", Futures.immediateVoidFuture(),
            "getMainThreadExecutorService", MoreExecutors.newDirectExecutorService(),
            "getBackgroundThreadExecutorService", MoreExecutors.newDirectExecutorService())));
    }

    @AfterAll
    static void reset() {
        Threading.reset();
    }

    @Test
    void successIsReportedOnlyWhenEveryStoreAndDeleteWentThrough() {
        assertEquals(List.of(""), update(Futures.immediateFuture(StoreScanFormResponse.getDefaultInstance()),
            Futures.immediateFuture(DeleteScanConfigResponse.getDefaultInstance())));
        assertEquals(List.of("A scan configuration needs a name."), update(Futures.immediateFuture(StoreScanFormResponse.newBuilder()
            .setError(Error.newBuilder().setMessage("A scan configuration needs a name.")).build()), Futures.immediateFuture(DeleteScanConfigResponse.getDefaultInstance())));
        assertEquals(List.of("Error deleting configuration: java.io.IOException: gone"), update(Futures.immediateFuture(StoreScanFormResponse.getDefaultInstance()),
            Futures.immediateFailedFuture(new IOException("gone"))));
    }

    private static List<String> update(ListenableFuture<StoreScanFormResponse> stored, ListenableFuture<DeleteScanConfigResponse> deleted) {
        ConfigurationService configuration = fake(ConfigurationService.class, Map.of("storeScanForm", stored, "deleteScanConfig", deleted,
            "getScanConfigList", Futures.immediateFuture(GetScanConfigListResponse.getDefaultInstance())));
        Map<Class<?>, Object> services = Map.of(PluginEventService.class, fake(PluginEventService.class, Map.of()),
            AnalysisContextService.class, fake(AnalysisContextService.class, Map.of("getContextId", AnalysisContext.Id.getDefaultInstance())),
            ControllerClientService.class, fake(ControllerClientService.class, Map.of("getConfigurationService", Optional.of(configuration))));
        List<String> reported = new ArrayList<>();
        new ScanConfigurationServiceImpl(new AbstractServiceProvider() {
            @Override
            protected <T> T getServiceImpl(@NotNull Class<T> clazz) {
                return clazz.cast(services.get(clazz));
            }

            @Override
            protected <T> @NotNull ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz) {
                return ImmutableList.of();
            }
        }).updateStoredConfigurations(List.of(CONFIG), List.of(CONFIG), reported::add);
        return reported;
    }

    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
            method.getDeclaringClass() != Object.class ? answers.get(method.getName())
                : method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName()));
    }
}
