/*
 * View model that pairs an InstalledToolInfo with flags for product entitlement, authentication
 * and availability. The flags are plain fields with setters, while the tool-related getters
 * delegate to the current toolInfo, which setToolInfo can replace.
 */
package com.solnotix.core.models.tools;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.Model;

public class ToolDetailsModel implements Model {
    private boolean productEntitled;
    private boolean productAuthenticated;
    private InstalledToolInfo toolInfo;
    private boolean available;

    /**
     * isProductLicensed is stored as productEntitled. toolInfo is not checked here, so it must be
     * non-null before getTool, isToolInstalled, hasSuggestedVersion or getVersion is called.
     */
    public ToolDetailsModel(InstalledToolInfo toolInfo, boolean isProductLicensed, boolean isProductAuthenticated, boolean isToolAvailable){
        this.toolInfo = toolInfo;
        this.productEntitled = isProductLicensed;
        this.productAuthenticated = isProductAuthenticated;
        this.available = isToolAvailable;
    }
    public boolean isProductEntitled() {
        return productEntitled;
    }
    public void setProductEntitled(boolean productLicensed) {
        this.productEntitled = productLicensed;
    }
    public boolean isProductAuthenticated() {
        return productAuthenticated;
    }
    public void setProductAuthenticated(boolean productAuthenticated) {
        this.productAuthenticated = productAuthenticated;
    }
    public void setToolInfo(InstalledToolInfo toolInfo){
        this.toolInfo = toolInfo;
    }

    /**
     * Reads through the current toolInfo, so a later setToolInfo changes what this getter and the
     * other delegating getters return.
     */
    public LicensedToolsConfig.Type getTool() {
        return this.toolInfo.getToolType();
    }

    public boolean isToolInstalled() {
        return this.toolInfo.isInstalled();
    }

    public boolean hasSuggestedVersion() {
        return this.toolInfo.hasSuggestedVersion();
    }

    public String getVersion() {
        return this.toolInfo.getVersion();
    }

    public InstalledToolInfo getToolInfo() {
        return this.toolInfo;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
