/*
 * Holds one licensed tool's install state as unchanging fields: its type, installed version,
 * suggested version, install path and active flag. Null versions are stored as empty strings, so
 * an empty version means the tool is not installed and an empty suggested version means none is
 * offered.
 */
package com.solnotix.core.models.tools;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.Model;

import org.apache.commons.lang3.StringUtils;

public class InstalledToolInfo implements Model {
    private final boolean isActive;
    private final String installPath;
    private final LicensedToolsConfig.Type toolType;
    private final String version;
    private final String suggestedVersion;

    /**
     * Only version and suggestedVersion are null-normalised; installPath and toolType are stored
     * as given.
     */
    public InstalledToolInfo(LicensedToolsConfig.Type toolType, String version, String suggestedVersion, String installPath, boolean isActive) {
        this.isActive = isActive;
        this.installPath = installPath;
        this.toolType = toolType;
        this.version = version == null ? "" : version;
        this.suggestedVersion = suggestedVersion == null ? "" : suggestedVersion;
    }

    public InstalledToolInfo(LicensedToolsConfig.Type toolType, String version, String suggestedVersion) {
        this(toolType, version, suggestedVersion, "", false);
    }

    public InstalledToolInfo(final LicensedToolsConfig.Type toolType) {
        this(toolType, "", "", "", false);
    }

    public String getVersion() {
        return version;
    }

    public String getSuggestedVersion() {
        return suggestedVersion;
    }

    public boolean hasSuggestedVersion() {
        return StringUtils.isNotEmpty(suggestedVersion);
    }

    public LicensedToolsConfig.Type getToolType() {
        return toolType;
    }

    /**
     * True for any non-empty version; for example, an instance built with the one-argument
     * constructor reports false because that constructor passes an empty version.
     */
    public boolean isInstalled(){
        return StringUtils.isNotEmpty(version);
    }

    public String getInstallPath() {
        return installPath;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Compares toolType by identity with LicensedToolsConfig.Type.Sigma; a null toolType gives
     * false.
     */
    public boolean isSigma(){
        if (toolType == LicensedToolsConfig.Type.Sigma){
            return true;
        }
        return false;
    }
}
