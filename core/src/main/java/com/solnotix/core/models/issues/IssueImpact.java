/*
 * Maps impact strings to levels without regard to case, and renders each level as its capitalised
 * display text.
 */
package com.solnotix.core.models.issues;

import org.apache.commons.lang3.StringUtils;

public enum IssueImpact {
    UNKNOWN("Unknown"),
    UNSPECIFIED("Unspecified"),
    AUDIT("Audit"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    CRITICAL("Critical"),
    INFO("Info");

    private final String impact;

    IssueImpact(String impact) {
        this.impact = impact;
    }

    public static IssueImpact fromString(String impact) {
        // Unrecognised text, including "unknown" itself, reaches the default branch and yields
        // UNKNOWN; for example, "HIGH" lowercases to "high" and yields HIGH.
        return switch (StringUtils.lowerCase(impact)) {
            case "unspecified" -> UNSPECIFIED;
            case "audit" -> AUDIT;
            case "info" -> INFO;
            case "low" -> LOW;
            case "medium" -> MEDIUM;
            case "high" -> HIGH;
            case "critical" -> CRITICAL;
            default -> UNKNOWN;
        };
    }

    @Override
    public String toString() {
        return impact;
    }

}
