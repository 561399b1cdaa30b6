package com.solnotix.core.utils;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.Severity;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventFilter;

import java.util.Collections;
import java.util.Set;

public class ConversionUtils {

    /**
     * Converts a server type to the equivalent tool configuration type.
     *
     * @param serverType The server type to convert to the equivalent tool type
     * @return If there is no equivalent type per server type, return null. Otherwise, return the Type that should be a
     * configured tool on Code Sight for the given server type.
     */
    public static LicensedToolsConfig.Type convertServerTypeToType(final ServerType serverType) {
        // Polaris, SoftwareRiskManager and unknown types return null, so callers must check for
        // it.
        LicensedToolsConfig.Type type = null;
        if (serverType == ServerType.BlackDuckHub) {
            type = LicensedToolsConfig.Type.Blackduck;
        } else if (serverType == ServerType.CoverityConnect || serverType == ServerType.CoverityOnPolaris) {
            type = LicensedToolsConfig.Type.Coverity;
        }

        return type;
    }

    /**
     * Every domain other than SAST, including SCA, maps to OPEN_SOURCE_ANALYSIS. A null domain
     * throws NullPointerException from the switch.
     */
    public static SolnoTixIssuesTab domainToTab(final Domain domain) {
        switch (domain) {
            case SAST:
                return SolnoTixIssuesTab.CODE_ANALYSIS;
            case SCA:
            default:
                return SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS;
        }
    }

    /**
     * Converts a string to a Severity, ignoring case.
     *
     * @param severity severity
     * @return Severity, or Unknown if no severity matches
     */
    public static Severity stringToSeverity(final String severity) {
        // Compares against enum constant names, e.g. "unknown" matches Unknown. A null argument
        // throws NullPointerException.
        for (final Severity sev : Severity.values()) {
            if (severity.compareToIgnoreCase(sev.name()) == 0) {
                return sev;
            }
        }

        return Severity.Unknown;
    }

    /**
     * Each known server type gives a single filter, and both Coverity types share COVERITY.
     * Unknown types return NONE. A null argument throws NullPointerException.
     */
    public static Set<AuthenticationStateEventFilter> serverTypeToEventFilter(final ServerType serverType) {
        switch(serverType) {
            case BlackDuckHub:
                return Collections.singleton(AuthenticationStateEventFilter.BLACK_DUCK);
            case CoverityConnect:
            case CoverityOnPolaris:
                return Collections.singleton(AuthenticationStateEventFilter.COVERITY);
            case Polaris:
                return Collections.singleton(AuthenticationStateEventFilter.POLARIS);
            case SoftwareRiskManager:
                return Collections.singleton(AuthenticationStateEventFilter.SOFTWARE_RISK_MANAGER);
            case UnknownServerType:
            case UNRECOGNIZED:
            default:
                return AuthenticationStateEventFilter.NONE;
        }
    }

    /**
     * Display names are looked up by message key. Unknown types return an empty string, not a
     * message.
     */
    public static String toServerName(final ServerType serverType) {
        switch (serverType) {
            case BlackDuckHub:
                return Messages.getMessage("ServerNameBlackDuckHub");
            case CoverityConnect:
                return Messages.getMessage("ServerNameCoverityConnect");
            case CoverityOnPolaris:
                return Messages.getMessage("ServerNameCoverityOnPolaris");
            case Polaris:
                return Messages.getMessage("ServerNamePolaris");
            case SoftwareRiskManager:
                return Messages.getMessage("ServerNameSoftwareRiskManager");
            case UnknownServerType:
            case UNRECOGNIZED:
            default:
                return "";
        }
    }
}
