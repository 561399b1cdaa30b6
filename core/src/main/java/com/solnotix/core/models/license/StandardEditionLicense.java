/*
 * Immutable value holding the result of a standard edition license check: trial and entitlement
 * flags, an expiry time and the license state from CheckLicenseResponse. All four fields are final
 * and set only by the constructor, and equality and hashing both use all four.
 */
package com.solnotix.core.models.license;

import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.models.view.Model;

import java.time.LocalDateTime;
import java.util.Objects;

public class StandardEditionLicense implements Model {

    private final boolean trial;
    private final boolean entitled;
    private final LocalDateTime expiry;
    private final CheckLicenseResponse.LicenseState licenseState;

    public StandardEditionLicense(boolean trial, boolean entitled,
                                  LocalDateTime expiry,
                                  CheckLicenseResponse.LicenseState licenseState) {
        this.trial = trial;
        this.entitled = entitled;
        this.expiry = expiry;
        this.licenseState = licenseState;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isEntitled() {
        return entitled;
    }

    public LocalDateTime getExpiry() {
        return expiry;
    }

    public CheckLicenseResponse.LicenseState getLicenseState() {
        return licenseState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StandardEditionLicense that = (StandardEditionLicense) o;
        // Objects.equals lets expiry be null on either side; the license state is compared by
        // reference with ==.
        return trial == that.trial && entitled == that.entitled && Objects.equals(expiry, that.expiry)
                && licenseState == that.licenseState;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal licenses give equal hash
        // codes.
        return Objects.hash(trial, entitled, expiry, licenseState);
    }
}
