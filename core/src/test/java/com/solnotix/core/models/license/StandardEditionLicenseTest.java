package com.solnotix.core.models.license;

import com.solnotix.controller.services.CheckLicenseResponse.LicenseState;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * When two licence checks count as the same licence: the entitlement check and the tile only report a
 * licence that differs.
 */
class StandardEditionLicenseTest {
    private static final LocalDateTime EPOCH = LocalDateTime.of(1970, 1, 1, 0, 0);

    @Test
    void licencesAreTheSameOnlyWhenAllFourFieldsAre() {
        StandardEditionLicense none = new StandardEditionLicense(false, false, EPOCH, LicenseState.NoLicense);
        assertEquals(none, new StandardEditionLicense(false, false, EPOCH, LicenseState.NoLicense));
        assertEquals(none.hashCode(), new StandardEditionLicense(false, false, EPOCH, LicenseState.NoLicense).hashCode());
        assertEquals(new StandardEditionLicense(false, false, null, LicenseState.NoLicense),
            new StandardEditionLicense(false, false, null, LicenseState.NoLicense));

        assertNotEquals(none, new StandardEditionLicense(false, false, null, LicenseState.NoLicense));
        assertNotEquals(none, new StandardEditionLicense(true, false, EPOCH, LicenseState.NoLicense));
        assertNotEquals(none, new StandardEditionLicense(false, false, EPOCH, LicenseState.Expired));
        assertNotEquals(none, null);
    }
}
