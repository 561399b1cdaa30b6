/*
 * Starts product setup and installs or updates the main and secondary tools, with calls that
 * resume an onboarding install flow, either at the second tool or for a given tool type.
 */
package com.solnotix.core.services;

import com.solnotix.controller.LicensedToolsConfig;

public interface ProductSetupService {
    void startSetup();

    void updateOrInstallMainTool();

    void updateOrInstallSecondaryTool();

    boolean isProductInstallingInOnboardingFlow();

    void continueInstallingSecondTool();

    void continueOnboardingToolInstallFlow(LicensedToolsConfig.Type toolType);
}
