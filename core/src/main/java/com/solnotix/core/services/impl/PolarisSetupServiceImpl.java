/*
 * Setup service for the POLARIS product tile that handles only the Sigma tool type. Setup is
 * always allowed, and installing or updating the main tool goes to updateOrInstallTool for Sigma.
 * The secondary-tool and custom-setup steps do nothing.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

public class PolarisSetupServiceImpl extends AbstractProductSetupService {
    public PolarisSetupServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider, ProductTileEnum.POLARIS, LicensedToolsConfig.Type.Sigma, null);
    }

    @Override
    protected boolean allowSetup() {
        // Setup is always allowed for the Polaris tile.
        return true;
    }

    @Override
    public void updateOrInstallMainTool() {
        updateOrInstallTool(LicensedToolsConfig.Type.Sigma);
    }

    @Override
    public void updateOrInstallSecondaryTool() {
        //Sigma not secondary
    }

    @Override
    protected void customSetup(LicensedToolsConfig.Type type) {
        // Not required for SIGMA
    }

    @Override
    protected boolean needsAuthentication(LicensedToolsConfig.Type type) {
        // Every tool type reaching this service is reported as needing authentication.
        return true;
    }
}
