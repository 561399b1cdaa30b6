/*
 * Builds Entitlement objects from readable flag names through of(), which maps each flag onto one
 * constructor argument. The tests then check which scan-readiness, entitlement and product-count
 * answers follow from each combination. Most tests pair cases that differ by a single flag, so the
 * flag that decides each answer can be seen.
 */
package com.solnotix.core.models.entitlement;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntitlementTest {
    /**
     * Both authentications name the same server and differ only in their final flag, which of()
     * treats as signed in or failed.
     */
    private static final Authentication SIGNED_IN = new Authentication(null, "https://server", true);
    private static final Authentication FAILED = new Authentication(null, "https://server", false);

    /**
     * Flags: SE, COV, BD, POL, SRM (products), RSCA, RSTATIC (features), COV_TOOL, SIGMA_TOOL,
     * BD_TOOL (tools), COV_AUTH, BD_AUTH, POL_AUTH (successful sign-ins). Without COV_AUTH the
     * Coverity sign-in failed; without the others there is no server.
     */
    private static Entitlement of(String... flags) {
        Set<String> f = Set.of(flags);
        // The second constructor argument is always null here.
        return new Entitlement(f.contains("SE"), null, f.contains("COV"), f.contains("BD"),
                f.contains("RSCA"), f.contains("RSTATIC"),
                f.contains("COV_TOOL"), f.contains("SIGMA_TOOL"), f.contains("BD_TOOL"),
                f.contains("COV_AUTH") ? SIGNED_IN : FAILED, f.contains("BD_AUTH") ? SIGNED_IN : null,
                f.contains("POL_AUTH") ? SIGNED_IN : null,
                f.contains("POL"), f.contains("SRM"));
    }

    @Test
    void coverityReadyNeedsEntitlementToolAndSuccessfulSignIn() {
        assertTrue(of("COV", "COV_TOOL", "COV_AUTH").isCoverityReadyToScan());
        // Without COV_AUTH the sign-in is FAILED rather than absent, and that alone blocks
        // readiness.
        assertFalse(of("COV", "COV_TOOL").isCoverityReadyToScan());
        assertFalse(of("COV", "COV_AUTH").isCoverityReadyToScan());
        // COV_TOOL and COV_AUTH are not enough without the COV entitlement itself.
        assertFalse(of("COV_TOOL", "COV_AUTH").isCoverityReadyToScan());
    }

    @Test
    void sigmaReadyWithoutServerThroughStandardEditionOrCoverity() {
        assertTrue(of("SE", "RSTATIC", "SIGMA_TOOL").isSigmaReadyToScan());
        // COV works as well as SE here: with RSTATIC and SIGMA_TOOL, either of them is enough.
        assertTrue(of("COV", "RSTATIC", "SIGMA_TOOL").isSigmaReadyToScan());
        assertFalse(of("SE", "SIGMA_TOOL").isSigmaReadyToScan());
        assertFalse(of("SE", "RSTATIC").isSigmaReadyToScan());
    }

    @Test
    void sigmaReadyThroughPolarisNeedsPolarisSignIn() {
        // POL, even with RSTATIC and SIGMA_TOOL, is not enough without POL_AUTH.
        assertFalse(of("POL", "RSTATIC", "SIGMA_TOOL").isSigmaReadyToScan());
        assertTrue(of("POL", "RSTATIC", "SIGMA_TOOL", "POL_AUTH").isSigmaReadyToScan());
    }

    @Test
    void blackDuckReadyNeedsSignInUnlessStandardEdition() {
        assertTrue(of("SE", "RSCA", "BD_TOOL").isBlackDuckReadyToScan());
        // BD without SE needs the BD_AUTH sign-in, while SE needs none.
        assertFalse(of("BD", "RSCA", "BD_TOOL").isBlackDuckReadyToScan());
        assertTrue(of("BD", "RSCA", "BD_TOOL", "BD_AUTH").isBlackDuckReadyToScan());
        assertFalse(of("SE", "BD_TOOL").isBlackDuckReadyToScan());
    }

    @Test
    void sastAndScaEntitlementFollowTheirProducts() {
        assertTrue(of("POL").isSASTEntitled());
        // None of BD, SRM or RSTATIC grants SAST; SE alone grants both SAST and SCA.
        assertFalse(of("BD", "SRM", "RSTATIC").isSASTEntitled());
        assertTrue(of("BD").isSCAEntitled());
        assertFalse(of("COV", "POL", "RSCA").isSCAEntitled());
        assertTrue(of("SE").isSASTEntitled() && of("SE").isSCAEntitled());
    }

    @Test
    void anyProductReadyWhenSastOrBlackDuckIsReady() {
        Entitlement coverityOnly = of("COV", "COV_TOOL", "COV_AUTH");
        assertTrue(coverityOnly.isSASTReadyToScan() && coverityOnly.isAnyProductReadyToScan());
        Entitlement blackDuckOnly = of("SE", "RSCA", "BD_TOOL");
        assertFalse(blackDuckOnly.isSASTReadyToScan());
        assertTrue(blackDuckOnly.isAnyProductReadyToScan());
        // Products without tools or sign-ins are not ready, so no product is.
        assertFalse(of("SE", "COV", "BD").isAnyProductReadyToScan());
    }

    @Test
    void teamViewComesWithCoverityPolarisOrSoftwareRiskManager() {
        assertTrue(of("SRM").isEntitledToTeamView());
        assertTrue(of("POL").isEntitledToTeamView());
        // SE and BD together still give no team view.
        assertFalse(of("SE", "BD").isEntitledToTeamView());
    }

    @Test
    void localViewScansAndProductCountCoverTileProductsOnly() {
        assertTrue(of("BD").isLocalViewEntitledToScan());
        // SRM and the two feature flags allow no local scans, while BD alone does.
        assertFalse(of("SRM", "RSCA", "RSTATIC").isLocalViewEntitledToScan());
        // Five products flagged count 4, and SRM alone counts 0, so SRM is the product left out of
        // the count.
        assertEquals(4, of("SE", "COV", "BD", "POL", "SRM").getNumberOfEntitledProducts());
        assertEquals(0, of("SRM").getNumberOfEntitledProducts());
    }
}
