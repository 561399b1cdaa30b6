/*
 * Checks that StandardEditionSetupServiceImpl refuses setup in two cases, with no product
 * entitlements cached in either. In one the fetched licence is NoLicense; in the other the licence
 * fake has no answer for fetchLicense.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.CheckLicenseResponse.LicenseState;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.StandardEditionLicenseService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Standard Edition's engine setup: it does not start without a licence that the controller accepts.
 */
class StandardEditionSetupServiceImplTest {

    @Test
    void setupIsRefusedWithoutALicenceAndWithoutAnAnswer() {
        assertFalse(setup(new StandardEditionLicense(false, false, null, LicenseState.NoLicense)).allowSetup());
        assertFalse(setup(null).allowSetup());
    }

    private StandardEditionSetupServiceImpl setup(StandardEditionLicense license) {
        // This is a mutable copy, because ToolStateService must be built from a provider over this
        // map and then put into it.
        Map<Class<?>, Object> registry = new HashMap<>(Map.of(
            EntitlementService.class, fake(EntitlementService.class, Map.of("getCachedProductEntitlement", EntitlementServiceImpl.NO_ENTITLEMENTS)),
            StandardEditionLicenseService.class, fake(StandardEditionLicenseService.class, license == null ? Map.of() : Map.of("fetchLicense", license))));
        // The setup service finds ToolStateService through the same registry, so ToolStateService
        // is registered before the setup service is created.
        registry.put(ToolStateService.class, new ToolStateService(services(registry)));
        return new StandardEditionSetupServiceImpl(services(registry));
    }
}
