/*
 * Fetches the Standard Edition license state by sending an empty check-license request through the
 * controller's registration service. It blocks until the reply arrives, then converts that reply
 * into a StandardEditionLicense. fetchLicense returns null when no registration service is present
 * or the request fails; createLicense does the conversion and can also be called directly.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.CheckLicenseRequest;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StandardEditionLicenseService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import vendor.com.google.protobuf.Timestamp;

public class StandardEditionLicenseServiceImpl extends ProviderBase implements StandardEditionLicenseService {
    private static final CSLogger logger = Logger.getLogger(StandardEditionLicenseServiceImpl.class.getName());

    public StandardEditionLicenseServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public StandardEditionLicense fetchLicense() {
        // The registration service is optional; when it is absent the lambda below never runs and
        // the method falls through to null.
        Optional<RegistrationService> registrationService = getServiceProvider().getService(ControllerClientService.class).getRegistrationService();

        // The AtomicReference serves as a holder the lambda can write to, since a lambda cannot
        // assign a local variable; it stays null when the check fails.
        AtomicReference<CheckLicenseResponse> checkLicenseResponse = new AtomicReference<>();

        registrationService.ifPresent(regServ -> {
            try {
                // Threading.join blocks the calling thread until the controller replies; an
                // ExecutionException is only logged, which leaves the holder empty.
                checkLicenseResponse.set(Threading.join(regServ.checkLicense(CheckLicenseRequest.newBuilder().build())));
            } catch (ExecutionException e) {
                logger.warn("An Exception occurred while checking Standard Edition license.", e);
            }
        });

        if (checkLicenseResponse.get() != null) {
            return createLicense(checkLicenseResponse.get().getIsTrial(),
                    checkLicenseResponse.get().getEntitledToCSSE(),
                    checkLicenseResponse.get().getExpiry(),
                    checkLicenseResponse.get().getState());
        }

        return null;
    }

    @Override
    @NotNull
    public StandardEditionLicense createLicense(boolean trialLicense, boolean entitled, Timestamp expiryTimeStamp, CheckLicenseResponse.LicenseState licenseState) {
        // Expiry stays null when no timestamp is passed, and the license is then built with a null
        // expiry date.
        LocalDateTime expiryDate = null;
        if (expiryTimeStamp != null) {
            // Seconds and nanos from the timestamp are read at UTC offset, so no local time-zone
            // shift is applied; nanos outside 0 to 999999999 make ofEpochSecond throw.
            expiryDate = LocalDateTime.ofEpochSecond(expiryTimeStamp.getSeconds(), expiryTimeStamp.getNanos(), ZoneOffset.UTC);
        }
        return new StandardEditionLicense(trialLicense, entitled, expiryDate, licenseState);
    }
}
