/*
 * Starts the core twice with tools.json wrapped in a SavedFile. The first start registers an
 * engine install path through the controller's tool service. The second start installs fake UI and
 * an entitlement listener, then waits for the entitlement broadcast sent at startup. The test
 * checks that the broadcast entitlement and the cached one both report zero entitled products and
 * a NoLicense standard edition. It then raises a controller licence message and checks that the
 * products tab shows a spinner, keeps its panel hidden and that the cache stays unentitled.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The entitlement check runs at startup, with no IDE view open, once the controller reports the local
 * engines; it caches what the licence service answers and tells the products. The stand-in's licence service
 * refuses, so nothing is entitled, also after a licence message.
 */
class EntitlementJobTest {

    @Test
    void entitlementCheckRunsAtStartupAndCachesAndBroadcastsThatNothingIsEntitled() throws Exception {
        // Both core starts sit inside this block, so what the first start writes to tools.json is
        // still there when the second start runs.
        try (SavedFile tools = new SavedFile("tools.json")) {
            try (StartedCore core = StartedCore.start(services -> { })) {
                // Registers an engine of type Sigma whose install path is an empty file in a fresh
                // temp directory. get() blocks until the controller answers, before this first
                // core is closed.
                core.get(ControllerClientService.class).getToolService().orElseThrow().modifyToolInstallations(ModifyToolInstallationsRequest.newBuilder()
                    .setToolConfig(LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Sigma)
                        .setInstallPath(Files.createFile(Files.createTempDirectory("engines").resolve("sigma-2024.3.0")).toString())).build()).get();
            }
            CallerUi fakes = new CallerUi();
            List<EntitlementStateEvent> events = new CopyOnWriteArrayList<>();
            // The listener is added inside the start callback, before startup finishes, so the
            // broadcast sent during startup cannot be missed.
            try (StartedCore core = StartedCore.start(services -> {
                fakes.install(services);
                services.getService(PluginEventService.class).addPluginEventListener((EntitlementStateEventListener) events::add,
                    EntitlementStateEventFilter.ALL_PRODUCTS);
            })) {
                // Polls until the first event arrives; the copy-on-write list lets the event
                // thread add while this thread reads.
                Recorder.until(() -> !events.isEmpty());
                EntitlementService entitlements = core.get(EntitlementService.class);
                assertTrue(entitlements.isStartupComplete());
                // The same checks run on the broadcast entitlement and on the cached one, so both
                // must agree that nothing is entitled.
                for (Entitlement entitlement : List.of(events.get(0).entitlement, entitlements.getCachedProductEntitlement())) {
                    assertEquals(0, entitlement.getNumberOfEntitledProducts());
                    assertFalse(entitlement.isSASTEntitled() || entitlement.isSCAEntitled() || entitlement.isEntitledToTeamView()
                        || entitlement.isAnyProductReadyToScan() || entitlement.isLocalViewEntitledToScan());
                    assertEquals(CheckLicenseResponse.LicenseState.NoLicense, entitlement.getStandardEditionLicense().getLicenseState());
                }

                // Binds the fake UI to the running services before the licence message is raised,
                // so its products tab can record the calls that message leads to.
                fakes.bind(core.services);
                core.get(PluginEventService.class).notifyPluginEventListenersAsync(new LicenseStateEvent(),
                    EnumSet.of(LicenseStateEventFilter.CONTROLLER_LICENSE_MESSAGE));
                // awaitCall returns the recorded arguments. The spinner must be shown, and
                // argument 0 of displayProductsPanel must be false.
                fakes.productsTab.awaitCall("displaySpinner");
                assertEquals(false, fakes.productsTab.awaitCall("displayProductsPanel")[0]);
                assertEquals(0, entitlements.getCachedProductEntitlement().getNumberOfEntitledProducts());
                assertFalse(entitlements.getCachedProductEntitlement().getStandardEditionLicense().isEntitled());
            }
        }
    }
}
