package com.solnotix.core.utils;

import com.solnotix.controller.LicensedToolsConfig;

public class ToolUtils {
    /**
     * Returns the display name of the tool, to be displayed on the product tile.
     * When usesBrackets is set, a " ({0})" placeholder is appended so the caller can fill it in
     * with a later MessageFormat call.
     */
    public static String getToolDisplayNameForTile(LicensedToolsConfig.Type type, boolean usesBrackets) {
        String toolDisplayName;

        switch (type) {
            case Coverity:
                toolDisplayName = Messages.getMessage("ProductTileCoverityScan");
                break;
            case Blackduck:
                toolDisplayName = Messages.getMessage("ProductTileRapidScanSCA");
                break;
            case Sigma:
                toolDisplayName = Messages.getMessage("ProductTileRapidScanStatic");
                break;
            // Any other type yields "" without the placeholder, even when usesBrackets is set.
            default:
                return "";
        }
        if (usesBrackets) {
            // Example: a name "N" becomes "N ({0})", ready for a later MessageFormat call.
            toolDisplayName += " ({0})";
        }
        return toolDisplayName;
    }


    /**
     * Returns the localized update description for the three known tools, or "" for any other
     * type.
     */
    public static String getMessageAboutTool(LicensedToolsConfig.Type tool) {
        switch (tool) {
            case Coverity:
                return Messages.getMessage("CoverityUpdateDescription");
            case Blackduck:
                return Messages.getMessage("RapidScanSCAUpdateDescription");
            case Sigma:
                return Messages.getMessage("RapidScanStaticUpdateDescription");
            default:
                return "";
        }
    }
}
