/*
 * Builds the Polaris tile's strategy around a single tool. Sigma is the main tool, there is no
 * secondary tool (Unknown, with a null filter), and the product has one Polaris server type and
 * the Polaris entitlement filter. Sigma is also Coverity's secondary tool, so both products use
 * the SIGMA tool-state filter.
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
import com.solnotix.core.services.impl.PolarisSetupServiceImpl;
import com.solnotix.core.utils.Messages;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public class PolarisProductStrategy extends ProductStrategy {
    public PolarisProductStrategy(ServiceProvider serviceProvider) {
        // Shares the code-analysis label key with the Coverity strategy.
        super(serviceProvider, new PolarisSetupServiceImpl(serviceProvider), ProductTileEnum.POLARIS,
                Collections.singletonList(ServerType.Polaris), LicensedToolsConfig.Type.Sigma,
                LicensedToolsConfig.Type.Unknown, Messages.getMessage("ProductTile_PolarisTooltip"),
                Messages.getMessage("ProductTileCodeAnalysis"),
                Messages.getMessage("ProductTileEnum_PolarisDescriptionCSSE"),
                Messages.getMessage("ProductTileEnablePolaris"),
                ToolStateEventFilter.SIGMA, null, EnumSet.of(EntitlementStateEventFilter.POLARIS));
    }

    @Override
    public boolean isEntitled(EntitlementStateEvent entitlementStateEvent) {
        return entitlementStateEvent.entitlement.isEntitledToPolaris();
    }

    @Override
    public Map<LicensedToolsConfig.Type, Authentication> findAuthenticationType(Entitlement entitlement){
        // Polaris credentials are keyed under Sigma, the tool type this product installs as its
        // main tool.
        return Collections.singletonMap(LicensedToolsConfig.Type.Sigma, entitlement.getPolarisAuthentication());
    }

    @Override
    public boolean isRequiresAuthentication(LicensedToolsConfig.Type toolType) {
        // Unconditionally true; the tool type argument is ignored.
        return true;
    }
}
