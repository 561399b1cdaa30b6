/*
 * Checks what ScanConfigurationServiceImpl reports to its callback after
 * updateStoredConfigurations stores and deletes configurations. The update helper sets up a fake
 * controller configuration service with fixed store and delete answers. It runs one update over
 * CONFIG and returns every message the callback received. An empty string means success. A store
 * refused with an error message, or a failed delete, is reported by that text instead.
 */
package com.solnotix.core.services.scan;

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
import com.solnotix.core.services.events.PluginEventService;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * What the configurations dialog is told after it stores and deletes configurations: success only when all went through.
 */
@ExtendWith(RunInline.class)
class ScanConfigurationServiceImplTest {

    private static final ScanConfiguration CONFIG = new ScanConfiguration("Nightly", new ScanConfigType("Static analysis", ScanType.SIGMA, false), List.of(), "1", "");

    @Test
    void successIsReportedOnlyWhenEveryStoreAndDeleteWentThrough() {
        // Both calls succeed with default responses, so the single report is the empty success
        // string.
        assertEquals(List.of(""), update(Futures.immediateFuture(StoreScanFormResponse.getDefaultInstance()),
            Futures.immediateFuture(DeleteScanConfigResponse.getDefaultInstance())));
        // A store response carrying an error reports its message as it stands, even though the
        // delete succeeded.
        assertEquals(List.of("A scan configuration needs a name."), update(Futures.immediateFuture(StoreScanFormResponse.newBuilder()
            .setError(Error.newBuilder().setMessage("A scan configuration needs a name.")).build()), Futures.immediateFuture(DeleteScanConfigResponse.getDefaultInstance())));
        // A failed delete future reports a fixed prefix followed by the exception's toString,
        // class name included.
        assertEquals(List.of("Error deleting configuration: java.io.IOException: gone"), update(Futures.immediateFuture(StoreScanFormResponse.getDefaultInstance()),
            Futures.immediateFailedFuture(new IOException("gone"))));
    }

    private static List<String> update(ListenableFuture<StoreScanFormResponse> stored, ListenableFuture<DeleteScanConfigResponse> deleted) {
        ConfigurationService configuration = fake(ConfigurationService.class, Map.of("storeScanForm", stored, "deleteScanConfig", deleted,
            "getScanConfigList", Futures.immediateFuture(GetScanConfigListResponse.getDefaultInstance())));
        Map<Class<?>, Object> services = Map.of(PluginEventService.class, fake(PluginEventService.class, Map.of()),
            AnalysisContextService.class, context(),
            ControllerClientService.class, fake(ControllerClientService.class, Map.of("getConfigurationService", Optional.of(configuration))));
        List<String> reported = new ArrayList<>();
        // CONFIG is passed in both lists, so one run goes through both the store answer and the
        // delete answer, as the three cases show.
        new ScanConfigurationServiceImpl(registry(services)).updateStoredConfigurations(List.of(CONFIG), List.of(CONFIG), reported::add);
        return reported;
    }
}
