/*
 * Sets up the Coverity product tile on top of the shared product setup logic, with Coverity as the
 * main tool and Sigma as the secondary tool.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

public class CoveritySetupServiceImpl extends AbstractProductSetupService {
    public CoveritySetupServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider, ProductTileEnum.COVERITY,
                LicensedToolsConfig.Type.Coverity,
                LicensedToolsConfig.Type.Sigma);
    }

    @Override
    protected boolean allowSetup() {
        // Setup is always allowed for this product.
        return true;
    }

    @Override
    public void updateOrInstallMainTool() {
        updateOrInstallTool(LicensedToolsConfig.Type.Coverity);
    }

    @Override
    public void updateOrInstallSecondaryTool() {
        updateOrInstallTool(LicensedToolsConfig.Type.Sigma);
    }

    /**
     * Neither tool needs extra steps after installation.
     */
    @Override
    protected void customSetup(LicensedToolsConfig.Type tool) {
        // Coverity does not have custom setup so nothing to do here
    }

    @Override
    protected boolean needsAuthentication(LicensedToolsConfig.Type tool) {
        // only the Coverity tool needs authentication
        if (tool == LicensedToolsConfig.Type.Coverity) {
            return true;
        }

        // Sigma, and any other tool passed in, installs without authentication.
        return false;

    }
}
