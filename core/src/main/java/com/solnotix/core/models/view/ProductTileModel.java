/*
 * Holds the state one product tile shows: its product, installed tool info, authentication,
 * license, availability and entitlement. The setters for entitlement, availability, license and
 * authentication return whether the value actually changed, comparing booleans by XOR and objects
 * by Objects.equals, so a caller can act only on real changes. Server type, URL and authentication
 * success are read through the current authentication and fall back to null or false when none is
 * set.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.ServerType;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.tools.InstalledToolInfo;

import java.util.Objects;

/**
 * Model for a product tile.
 */
public class ProductTileModel implements Model {

    private final ProductTileEnum productTileEnum;
    private Authentication authentication;
    private StandardEditionLicense standardEditionLicense;
    InstalledToolInfo mainToolInfo;
    InstalledToolInfo secondaryToolInfo = null;

    private boolean isTileAvailable;
    private boolean entitled;

    public ProductTileModel(ProductTileEnum productTileEnum, InstalledToolInfo mainToolInfo,
                            InstalledToolInfo secondaryToolInfo) {
        this.productTileEnum = productTileEnum;
        this.mainToolInfo = mainToolInfo;
        this.secondaryToolInfo = secondaryToolInfo;
        // A new tile counts as available; entitled keeps its false default.
        isTileAvailable = true;
    }

    public boolean isEntitled() {
        return entitled;
    }

    public boolean setEntitled(boolean entitled) {
        // XOR is true only when old and new differ: false then true gives true, true then true
        // gives false.
        boolean changed = this.entitled ^  entitled;
        this.entitled = entitled;
        return changed;
    }

    public ProductTileEnum getProductTileEnum() {
        return productTileEnum;
    }

    public InstalledToolInfo getMainToolInfo() {
        return mainToolInfo;
    }

    public InstalledToolInfo getSecondaryToolInfo() {
        return secondaryToolInfo;
    }

    public boolean setTileAvailable(boolean tileAvailable) {
        boolean changed = this.isTileAvailable ^ tileAvailable;
        isTileAvailable = tileAvailable;
        return changed;
    }

    public StandardEditionLicense getLicense() {
        return standardEditionLicense;
    }

    /**
     * Copies from this model into source, not the other way: main and secondary tool info and
     * availability, plus the given license. Authentication and entitlement on source are left as
     * they were.
     */
    public void updateModelInfo(ProductTileModel source, StandardEditionLicense license) {
        source.mainToolInfo = mainToolInfo;
        source.isTileAvailable = isTileAvailable;
        source.standardEditionLicense = license;
        source.secondaryToolInfo = secondaryToolInfo;
    }

    public boolean setLicenseInfo(StandardEditionLicense newLicense) {
        boolean changed = !Objects.equals(standardEditionLicense, newLicense);
        standardEditionLicense = newLicense;
        return changed;
    }

    public boolean setAuthentication(Authentication newAuthentication) {
        boolean changed = !Objects.equals(this.authentication, newAuthentication);
        this.authentication = newAuthentication;
        return changed;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public boolean isAvailable() {
        return isTileAvailable;
    }

    public ServerType getServerType() {
        // Null while no authentication is set.
        return  Objects.nonNull(authentication) ?  authentication.getServerType() : null;
    }

    public String getServerUrl() {
        return Objects.nonNull(authentication) ?  authentication.getServerURL() : null;
    }

    public boolean isAuthenticatedToServer() {
        return Objects.nonNull(authentication) && authentication.isSuccessful();
    }
}
