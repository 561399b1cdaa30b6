package com.solnotix.core.services.impl;

import com.solnotix.controller.services.CheckLicenseResponse.LicenseState;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StandardEditionLicenseService;
import com.solnotix.core.services.ToolSetupEventService;
import com.solnotix.core.services.events.PluginEventService;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Standard Edition's engine setup: it does not start without a licence that the controller accepts.
 */
class StandardEditionSetupServiceImplTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    void setupIsRefusedForEveryUnusableLicenceAndWithoutAnAnswer() {
        for (LicenseState state : List.of(LicenseState.NoLicense, LicenseState.Expired, LicenseState.CouldNotVerify,
            LicenseState.InvalidKey, LicenseState.InvalidFile, LicenseState.UNRECOGNIZED)) {
            assertFalse(setup(new StandardEditionLicense(false, false, null, state)).allowSetup(), state.name());
        }
        assertFalse(setup(null).allowSetup());
    }

    @Test
    void refusedSetupWelcomesTheUserAndInstallsNothing() {
        setup(new StandardEditionLicense(true, false, null, LicenseState.Expired)).startSetup();
        assertEquals(List.of("showBeginningInstallation", "showWelcomeMessage"), calls);
    }

    private StandardEditionSetupServiceImpl setup(StandardEditionLicense license) {
        Map<Class<?>, Object> services = Map.of(
            ProductsCoordinator.class, recording(ProductsCoordinator.class, null),
            AuthenticationService.class, recording(AuthenticationService.class, null),
            EntitlementService.class, recording(EntitlementService.class, EntitlementServiceImpl.NO_ENTITLEMENTS),
            StandardEditionLicenseService.class, recording(StandardEditionLicenseService.class, license),
            ToolSetupEventService.class, recording(ToolSetupEventService.class, null),
            PluginEventService.class, recording(PluginEventService.class, null));
        ServiceProvider provider = new ServiceProvider() {
            @Override
            public <T> T getService(Class<T> serviceClass) {
                return serviceClass.cast(serviceClass == ToolStateService.class ? new ToolStateService(this) : services.get(serviceClass));
            }

            @Override
            public <T> ImmutableList<T> getProviders(Class<T> providerClass) {
                return ImmutableList.of();
            }
        };
        calls.clear();
        return new StandardEditionSetupServiceImpl(provider);
    }

    /**
     * A service that answers {@code answer} and records the calls of the products tab and the installer.
     */
    private <T> T recording(Class<T> type, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (type == ProductsCoordinator.class || type == AuthenticationService.class) {
                calls.add(method.getName());
            }
            return answer;
        }));
    }
}
