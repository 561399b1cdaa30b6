/*
 * Builds the Coverity tile's strategy. It uses a Coverity setup service, two server types
 * (Coverity Connect and Coverity on Polaris), Coverity as main tool and Sigma as secondary tool,
 * and a separate tool-state filter for each tool. Because the secondary tool is not Unknown,
 * hasSecondaryTool() is true. retryDownload therefore sends a Sigma retry to
 * updateOrInstallSecondaryTool.
 */
package com.solnotix.core.models.products.strategies;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.impl.CoveritySetupServiceImpl;
import com.solnotix.core.utils.Messages;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public class CoverityProductStrategy extends ProductStrategy {
    public CoverityProductStrategy(ServiceProvider serviceProvider) {
        super(serviceProvider, new CoveritySetupServiceImpl(serviceProvider), ProductTileEnum.COVERITY,
                Arrays.asList(ServerType.CoverityConnect, ServerType.CoverityOnPolaris), LicensedToolsConfig.Type.Coverity,
                LicensedToolsConfig.Type.Sigma, Messages.getMessage("ProductTile_CoverityToolTip"),
                Messages.getMessage("ProductTileCodeAnalysis"),
                Messages.getMessage("ProductTileEnum_CoverityDescriptionCSSE"),
                Messages.getMessage("ProductTileEnableCoverity"),
                ToolStateEventFilter.COVERITY, ToolStateEventFilter.SIGMA, EnumSet.of(EntitlementStateEventFilter.COVERITY));
    }

    @Override
    public boolean isEntitled(EntitlementStateEvent entitlementStateEvent) {
        return entitlementStateEvent.entitlement.isCoverityEntitled();
    }

    @Override
    public Map<LicensedToolsConfig.Type, Authentication> findAuthenticationType(Entitlement entitlement){
        // Only Coverity credentials are returned and Sigma has no entry in the map, which matches
        // isRequiresAuthentication below.
        return Collections.singletonMap(LicensedToolsConfig.Type.Coverity, entitlement.getCoverityAuthentication());
    }

    @Override
    public boolean isRequiresAuthentication(LicensedToolsConfig.Type toolType) {
        // Only the main tool needs authentication, so Sigma or Unknown yields false.
        if(LicensedToolsConfig.Type.Coverity == toolType){
            return true;
        }
        return false;
    }
}
