/*
 * Holds the flags of one entitlement answer and derives per-product answers from them. Entitlement
 * flags say what the license allows, tool flags say what is installed, and the three
 * authentications say whether a server sign-in worked. The ready-to-scan checks combine all three
 * kinds, while the entitled checks read license flags only. Every field is final, so the derived
 * answers never change for an instance.
 */
package com.solnotix.core.models.entitlement;

import com.solnotix.core.models.license.StandardEditionLicense;

/**
 * What the user is entitled to, which tools are installed and how the servers are connected, as
 * answered by one entitlement check. The ready-to-scan states are derived from these fields.
 */
public class Entitlement {
    private final boolean standardEditionEntitled;
    private final StandardEditionLicense standardEditionLicense;
    private final boolean coverityEntitled;
    private final boolean blackDuckEntitled;
    private final boolean rapidScanScaEntitled;
    private final boolean rapidScanStaticEntitled;
    private final boolean hasCoverityTool;
    private final boolean hasSigmaTool;
    private final boolean hasBlackDuckTool;
    private final Authentication coverityAuthentication;
    private final Authentication blackDuckAuthentication;
    private final Authentication polarisAuthentication;
    private final boolean polarisEntitled;
    private final boolean softwareRiskManagerEntitled;

    /**
     * The authentications are null when the tool reports no server.
     */
    public Entitlement(boolean standardEditionEntitled, StandardEditionLicense standardEditionLicense,
                       boolean coverityEntitled, boolean blackDuckEntitled,
                       boolean rapidScanScaEntitled, boolean rapidScanStaticEntitled,
                       boolean hasCoverityTool, boolean hasSigmaTool, boolean hasBlackDuckTool,
                       Authentication coverityAuthentication, Authentication blackDuckAuthentication,
                       Authentication polarisAuthentication,
                       boolean polarisEntitled, boolean softwareRiskManagerEntitled) {
        this.standardEditionEntitled = standardEditionEntitled;
        this.standardEditionLicense = standardEditionLicense;
        this.coverityEntitled = coverityEntitled;
        this.blackDuckEntitled = blackDuckEntitled;
        this.rapidScanScaEntitled = rapidScanScaEntitled;
        this.rapidScanStaticEntitled = rapidScanStaticEntitled;
        this.hasCoverityTool = hasCoverityTool;
        this.hasSigmaTool = hasSigmaTool;
        this.hasBlackDuckTool = hasBlackDuckTool;
        this.coverityAuthentication = coverityAuthentication;
        this.blackDuckAuthentication = blackDuckAuthentication;
        this.polarisAuthentication = polarisAuthentication;
        this.polarisEntitled = polarisEntitled;
        this.softwareRiskManagerEntitled = softwareRiskManagerEntitled;
    }

    /**
     * Treats a missing authentication as not connected, so a tool that reports no server never
     * counts as signed in.
     */
    private static boolean isConnected(Authentication authentication) {
        return authentication != null && authentication.isSuccessful();
    }

    public boolean isStandardEditionEntitled() {
        return standardEditionEntitled;
    }

    public StandardEditionLicense getStandardEditionLicense() {
        return standardEditionLicense;
    }

    public boolean isCoverityEntitled() {
        return coverityEntitled;
    }

    public boolean isBlackDuckEntitled() {
        return blackDuckEntitled;
    }

    public boolean isEntitledToPolaris() {
        return polarisEntitled;
    }

    public Authentication getCoverityAuthentication() {
        return coverityAuthentication;
    }

    public Authentication getBlackDuckAuthentication() {
        return blackDuckAuthentication;
    }

    public Authentication getPolarisAuthentication() {
        return polarisAuthentication;
    }

    /**
     * Static analysis comes with the standard edition, Coverity and Polaris (the SAST_FEATURE
     * products).
     */
    public boolean isSASTEntitled() {
        return standardEditionEntitled || coverityEntitled || polarisEntitled;
    }

    /**
     * Open source analysis comes with the standard edition and Black Duck (the SCA_FEATURE
     * products).
     */
    public boolean isSCAEntitled() {
        return standardEditionEntitled || blackDuckEntitled;
    }

    /**
     * Coverity scans need the Coverity entitlement, the tool and a successful Coverity sign-in.
     */
    public boolean isCoverityReadyToScan() {
        return coverityEntitled && hasCoverityTool && isConnected(coverityAuthentication);
    }

    /**
     * Sigma needs the rapid static scan entitlement and the tool. The standard edition and Coverity
     * bring Sigma without a server; through Polaris alone it needs a successful Polaris sign-in.
     */
    public boolean isSigmaReadyToScan() {
        // Example: rapid static scan entitled, Sigma tool present, only Polaris entitled, Polaris
        // authentication null. The bracket is false, so Sigma is not ready; with a successful
        // Polaris authentication it would be.
        return rapidScanStaticEntitled && hasSigmaTool
                && (standardEditionEntitled || coverityEntitled || isConnected(polarisAuthentication));
    }

    /**
     * Black Duck needs the rapid SCA scan entitlement and the tool. The standard edition brings it
     * without a server; otherwise it needs a successful Black Duck sign-in.
     */
    public boolean isBlackDuckReadyToScan() {
        // Example: rapid SCA entitled, tool present, no standard edition, and a Black Duck
        // authentication with successful false gives not ready. blackDuckEntitled is not read here
        // at all.
        return rapidScanScaEntitled && hasBlackDuckTool && (standardEditionEntitled || isConnected(blackDuckAuthentication));
    }

    /**
     * True when either static analysis engine can run; each side already checks its own
     * entitlement, tool and connection.
     */
    public boolean isSASTReadyToScan() {
        return isSigmaReadyToScan() || isCoverityReadyToScan();
    }

    /**
     * Combines static and open source readiness; false only when none of Sigma, Coverity and Black
     * Duck can scan.
     */
    public boolean isAnyProductReadyToScan() {
        return isSASTReadyToScan() || isBlackDuckReadyToScan();
    }

    /**
     * The Team View shows issues of the Coverity, Polaris and Software Risk Manager servers.
     */
    public boolean isEntitledToTeamView() {
        // Unlike the Local View check, the standard edition and Black Duck do not grant this.
        return coverityEntitled || polarisEntitled || softwareRiskManagerEntitled;
    }

    /**
     * Local View scans run with any product that has a tile: standard edition, Coverity, Black
     * Duck or Polaris.
     */
    public boolean isLocalViewEntitledToScan() {
        // Looks only at license flags, not tools or connections, so it can be true while
        // isAnyProductReadyToScan is false.
        return isSASTEntitled() || isSCAEntitled();
    }

    /**
     * Counts the entitled products that have a tile: standard edition, Coverity, Black Duck and
     * Polaris.
     */
    public int getNumberOfEntitledProducts() {
        int count = 0;
        // Rapid scan and Software Risk Manager flags are left out. Example: with the standard
        // edition and Black Duck entitled and the others false, the loop adds 1, 0, 1, 0 and
        // returns 2.
        for (boolean entitled : new boolean[]{standardEditionEntitled, coverityEntitled, blackDuckEntitled, polarisEntitled}) {
            count += entitled ? 1 : 0;
        }
        return count;
    }
}
