/*
 * Checks how StandardEditionLicenseServiceImpl builds a StandardEditionLicense, both from explicit
 * values and from the controller's licence check reached through the registration service. The
 * local services helper builds a registry whose controller client either has no registration
 * service or has one whose checkLicense answers with a given future.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.CheckLicenseResponse.LicenseState;
import com.solnotix.core.TestServices;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.services.ServiceProvider;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

import vendor.com.google.protobuf.Timestamp;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Standard Edition licence as the core reads it from the controller's licence check.
 */
class StandardEditionLicenseServiceImplTest {

    @Test
    void licenceTakesTheExpiryInUtcAndKeepsTrialAndEntitlementApart() {
        // createLicense needs no controller, so a registry without a registration service is
        // enough.
        StandardEditionLicenseServiceImpl service = new StandardEditionLicenseServiceImpl(services(null));
        // Seconds and nanos are read as UTC, and the expected date-time carries the same half
        // second in its nanos. Trial and entitled are kept exactly as passed.
        StandardEditionLicense expiredTrial = service.createLicense(true, false,
            Timestamp.newBuilder().setSeconds(1_700_000_000L).setNanos(500_000_000).build(), LicenseState.Expired);
        assertTrue(expiredTrial.isTrial());
        assertFalse(expiredTrial.isEntitled());
        assertEquals(LocalDateTime.of(2023, 11, 14, 22, 13, 20, 500_000_000), expiredTrial.getExpiry());
        assertEquals(LicenseState.Expired, expiredTrial.getLicenseState());
        // A null timestamp gives a null expiry rather than a default one.
        assertNull(service.createLicense(false, false, null, LicenseState.NoLicense).getExpiry());
    }

    @Test
    void fetchedLicenceIsTheControllersAnswerAndNoneWithoutOne() {
        // The response sets no expiry and no entitlement, so entitled is false. The expiry is the
        // zero timestamp, read as the start of the epoch, unlike the null that createLicense gives
        // for a missing timestamp.
        CheckLicenseResponse refused = CheckLicenseResponse.newBuilder().setIsTrial(true).setState(LicenseState.CouldNotVerify).build();
        StandardEditionLicense license = new StandardEditionLicenseServiceImpl(services(Futures.immediateFuture(refused))).fetchLicense();
        assertEquals(new StandardEditionLicense(true, false, LocalDateTime.of(1970, 1, 1, 0, 0), LicenseState.CouldNotVerify), license);

        // Having no registration service and having a failed check both end in null, not in an
        // exception.
        assertNull(new StandardEditionLicenseServiceImpl(services(null)).fetchLicense());
        assertNull(new StandardEditionLicenseServiceImpl(services(Futures.immediateFailedFuture(new IllegalStateException("down")))).fetchLicense());
    }

    /**
     * A registry whose controller answers the licence check with {@code check}, or has no registration
     * service when it is null.
     */
    private static ServiceProvider services(ListenableFuture<CheckLicenseResponse> check) {
        // A null check means there is no registration service at all, so getRegistrationService
        // answers an empty Optional.
        RegistrationService registration = check == null ? null : fake(RegistrationService.class, Map.of("checkLicense", check));
        // This class's own services method hides every statically imported method of that name, so
        // the registry is built with the qualified call.
        return TestServices.services(Map.of(ControllerClientService.class,
            fake(ControllerClientService.class, Map.of("getRegistrationService", Optional.ofNullable(registration)))));
    }
}
