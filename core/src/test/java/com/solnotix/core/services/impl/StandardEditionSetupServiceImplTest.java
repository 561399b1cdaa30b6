package com.solnotix.core.services.impl;

import com.solnotix.controller.services.CheckLicenseResponse.LicenseState;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.StandardEditionLicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Standard Edition's engine setup: it does not start without a licence that the controller accepts.
 */
class StandardEditionSetupServiceImplTest {
    /** The calls of the products tab and the installer. */
    private final List<List<Object>> calls = new ArrayList<>();

    @Test
    void setupIsRefusedWithoutALicenceAndWithoutAnAnswer() {
        assertFalse(setup(new StandardEditionLicense(false, false, null, LicenseState.NoLicense)).allowSetup());
        assertFalse(setup(null).allowSetup());
    }

    @Test
    void refusedSetupWelcomesTheUserAndInstallsNothing() {
        setup(new StandardEditionLicense(true, false, null, LicenseState.Expired)).startSetup();
        assertEquals(List.of("showBeginningInstallation", "showWelcomeMessage"), calls.stream().map(call -> call.get(0)).toList());
    }

    private StandardEditionSetupServiceImpl setup(StandardEditionLicense license) {
        Map<Class<?>, Object> registry = new HashMap<>(Map.of(
            ProductsCoordinator.class, fake(ProductsCoordinator.class, Map.of(), calls),
            AuthenticationService.class, fake(AuthenticationService.class, Map.of(), calls),
            EntitlementService.class, fake(EntitlementService.class, Map.of("getCachedProductEntitlement", EntitlementServiceImpl.NO_ENTITLEMENTS)),
            StandardEditionLicenseService.class, fake(StandardEditionLicenseService.class, license == null ? Map.of() : Map.of("fetchLicense", license))));
        registry.put(ToolStateService.class, new ToolStateService(services(registry)));
        calls.clear();
        return new StandardEditionSetupServiceImpl(services(registry));
    }
}
