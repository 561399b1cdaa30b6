/*
 * Fetches the current standard edition license, or creates one from licensed and trial flags, a
 * protobuf expiration Timestamp and a LicenseState from the license check response.
 */
package com.solnotix.core.services;

import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.models.license.StandardEditionLicense;

import vendor.com.google.protobuf.Timestamp;

public interface StandardEditionLicenseService {
    StandardEditionLicense fetchLicense();

    StandardEditionLicense createLicense(boolean isLicensed, boolean isTrial, Timestamp expirationDate, CheckLicenseResponse.LicenseState licenseState);
}
