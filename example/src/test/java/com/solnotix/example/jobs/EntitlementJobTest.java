package com.solnotix.example.jobs;

import com.solnotix.controller.services.CheckLicenseResponse;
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

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 32: the entitlement check caches what the licence service answers and tells the products; the
 * stand-in's licence service refuses, so nothing is entitled, also after a licence message.
 */
class EntitlementJobTest {

    @Test
    void entitlementCheckCachesAndBroadcastsThatNothingIsEntitled() throws Exception {
        CallerUi fakes = new CallerUi();
        List<EntitlementStateEvent> events = new CopyOnWriteArrayList<>();
        try (StartedCore core = StartedCore.start(fakes::install)) {
            core.get(PluginEventService.class).addPluginEventListener((EntitlementStateEventListener) events::add,
                EntitlementStateEventFilter.ALL_PRODUCTS);
            fakes.bind(core.services);
            EntitlementService entitlements = core.get(EntitlementService.class);
            entitlements.checkEntitlements();
            Recorder.until(() -> !events.isEmpty());
            fakes.productsTab.awaitCall("displaySpinner");

            assertTrue(entitlements.isStartupComplete());
            for (Entitlement entitlement : List.of(events.get(0).entitlement, entitlements.getCachedProductEntitlement())) {
                assertEquals(0, entitlement.getNumberOfEntitledProducts());
                assertFalse(entitlement.isSASTEntitled() || entitlement.isSCAEntitled() || entitlement.isEntitledToTeamView()
                    || entitlement.isAnyProductReadyToScan() || entitlement.isLocalViewEntitledToScan());
                assertEquals(CheckLicenseResponse.LicenseState.NoLicense, entitlement.getStandardEditionLicense().getLicenseState());
            }

            Recorder.until(() -> fakes.productsTab.calls("displayProductsPanel").size() >= 2);
            int checks = fakes.productsTab.calls("displayProductsPanel").size();
            core.get(PluginEventService.class).notifyPluginEventListenersAsync(new LicenseStateEvent(),
                EnumSet.of(LicenseStateEventFilter.CONTROLLER_LICENSE_MESSAGE));
            Recorder.until(() -> fakes.productsTab.calls("displayProductsPanel").size() > checks);
            assertEquals(0, entitlements.getCachedProductEntitlement().getNumberOfEntitledProducts());
            assertFalse(entitlements.getCachedProductEntitlement().getStandardEditionLicense().isEntitled());
        }
    }
}
