/*
 * Turns an issue domain, or a tool domain type after converting it, into localized short or long
 * labels from Messages.
 */
package com.solnotix.core.utils;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.issues.Domain;

public class DomainUtils {
    public static String toDisplayText(final Domain domain) {
        // A domain that is neither SAST nor SCA keeps the text "UNRECOGNIZED".
        String displayText = LicensedToolsConfig.Type.UNRECOGNIZED.name();
        switch (domain) {
            case SAST: {
                displayText = Messages.getMessage("SASTShortName");
            }
            break;
            case SCA: {
                displayText = Messages.getMessage("SCAShortName");
            }
            break;
        }
        return displayText;
    }

    public static String toDisplayToolTip(Domain domain) {
        // The tooltip falls back to an empty string instead of "UNRECOGNIZED".
        String displayText = "";
        switch (domain) {
            case SAST: {
                displayText = Messages.getMessage("SASTLongName");
            }
            break;
            case SCA: {
                displayText = Messages.getMessage("SCALongName");
            }
            break;
        }

        return displayText;
    }

    /**
     * Converts the provided {@link LicensedToolsConfig.ToolDomainType} to a user-readable string
     */
    public static String toDisplayText(final LicensedToolsConfig.ToolDomainType toolDomain) {
        // Domain.fromToolDomainType does the conversion, then the Domain overload picks the label.
        return toDisplayText(Domain.fromToolDomainType(toolDomain));
    }
}
