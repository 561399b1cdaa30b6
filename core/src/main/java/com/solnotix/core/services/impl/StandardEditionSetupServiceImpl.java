/*
 * Installs or updates Sigma as the main tool and Blackduck as the secondary tool, gated on the
 * Standard Edition license. Setup is started when a successful registration or valid license
 * import event arrives. allowSetup fetches the license and refuses setup when none is returned or
 * its state is in the skip set. No tool here needs authentication and customSetup does nothing, so
 * no tool-specific steps are added in this class.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StandardEditionLicenseService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.events.types.license.LicenseStateEventListener;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/*
This class is used to automatically install the main and secondary tools according to user's license.
 */
public class StandardEditionSetupServiceImpl extends AbstractProductSetupService {
    /**
     * States that refuse setup; any license state not in this set lets setup proceed, and
     * UNRECOGNIZED covers enum values the generated protobuf type does not know.
     */
    private final Set<CheckLicenseResponse.LicenseState> skipInstallStates = Sets.newHashSet(CheckLicenseResponse.LicenseState.Expired, CheckLicenseResponse.LicenseState.CouldNotVerify,
            CheckLicenseResponse.LicenseState.NoLicense, CheckLicenseResponse.LicenseState.InvalidKey, CheckLicenseResponse.LicenseState.InvalidFile, CheckLicenseResponse.LicenseState.UNRECOGNIZED);

    public StandardEditionSetupServiceImpl(@NotNull ServiceProvider serviceProvider) {
        // The tool types given to the base constructor are the same two that
        // updateOrInstallMainTool and updateOrInstallSecondaryTool pass on.
        super(serviceProvider, ProductTileEnum.STANDARD_EDITION, LicensedToolsConfig.Type.Sigma, LicensedToolsConfig.Type.Blackduck);

        //Register events that we care about
        getServiceProvider().getService(PluginEventService.class).addPluginEventListener((LicenseStateEventListener) event -> {
                    // Only the two filters listed below reach this listener, and each delivered
                    // event is passed straight to handleLicenseEvent.
                    handleLicenseEvent(event);
                },
                EnumSet.of(LicenseStateEventFilter.SUCCESSFUL_STANDARD_EDITION_REGISTRATION, LicenseStateEventFilter.VALID_STANDARD_EDITION_LICENSE_IMPORTED));
    }

    @Override
    protected boolean allowSetup() {
        // fetchLicense waits on the controller's reply, so allowSetup blocks its caller until the
        // license check finishes.
        StandardEditionLicense standardEditionLicense = getServiceProvider().getService(StandardEditionLicenseService.class).fetchLicense();
        if (standardEditionLicense != null) {
            return !skipInstallStates.contains(standardEditionLicense.getLicenseState());
        }
        // A null license, from a missing registration service or a failed check, blocks setup.
        return false;
    }

    @Override
    public void updateOrInstallMainTool() {
        updateOrInstallTool(LicensedToolsConfig.Type.Sigma);
    }

    @Override
    public void updateOrInstallSecondaryTool() {
        updateOrInstallTool(LicensedToolsConfig.Type.Blackduck);
    }

    @Override
    protected boolean needsAuthentication(LicensedToolsConfig.Type tool) {
        // Always false, so no tool in this edition asks for authentication.
        return false;
    }

    @Override
    protected void customSetup(LicensedToolsConfig.Type tool) {

    }

    public void handleLicenseEvent(LicenseStateEvent event) {
        // The event's contents are ignored; either registered event simply starts setup again.
        startSetup();
    }
}
