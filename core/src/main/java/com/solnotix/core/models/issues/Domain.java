/*
 * Maps tool domain types and tool types onto three domains: SAST, SCA and OTHER. Each constant
 * stores the tool domain type it stands for. fromToolDomainType and fromToolType throw on values
 * they do not handle, while fromString falls back to OTHER.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.LicensedToolsConfig;

import org.jetbrains.annotations.NotNull;

public enum Domain {

    SAST(LicensedToolsConfig.ToolDomainType.SAST),
    SCA(LicensedToolsConfig.ToolDomainType.SCA),
    OTHER(LicensedToolsConfig.ToolDomainType.UNKNOWN);

    private final LicensedToolsConfig.ToolDomainType toolDomain;

    Domain(final LicensedToolsConfig.ToolDomainType domain) {
        this.toolDomain = domain;
    }

    @NotNull
    public static Domain fromToolDomainType(@NotNull final LicensedToolsConfig.ToolDomainType domain) {
        // Only SAST and SCA are mapped, so UNKNOWN or any other value throws, and this method
        // never returns OTHER.
        switch (domain) {
            case SAST:
                return SAST;
            case SCA:
                return SCA;
        }

        throw new IllegalArgumentException("Unknown tool domain: " + domain);
    }

    @NotNull
    public static Domain fromToolType(@NotNull final LicensedToolsConfig.Type toolType) {
        // Coverity and Sigma map to SAST, Blackduck to SCA and Bridge to OTHER. A tool type not
        // listed here throws IllegalArgumentException.
        switch (toolType) {
            case Coverity:
            case Sigma:
                return SAST;
            case Blackduck:
                return SCA;
            case Bridge:
                return OTHER;
        }

        throw new IllegalArgumentException("Unknown tool type: " + toolType);
    }

    /**
     * Obtains the corresponding Domain for the given domain
     */
    public static Domain fromString(String stringDomain) {
        for (Domain domain : values()) {
            // Compares against the constant name, ignoring case, so "sca" gives SCA. Unmatched
            // text gives OTHER, and a null argument throws NullPointerException here.
            if (stringDomain.equalsIgnoreCase(domain.toString())) {
                return domain;
            }
        }
        return Domain.OTHER;
    }

    public LicensedToolsConfig.ToolDomainType getDomainType() {
        return toolDomain;
    }
}
