/*
 * Builds the product strategy for the BlackDuck tile. It hands the base class a BlackDuck setup
 * service, the single BlackDuckHub server type, Blackduck as main tool and Unknown as secondary
 * tool, along with the localized tile texts and its tool-state and entitlement filters. The
 * entitlement check, the credential lookup and the authentication rule all come from the
 * Entitlement object. Installs, retries and the onboarding flow run through the shared
 * ProductStrategy logic.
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
import com.solnotix.core.services.impl.BlackDuckSetupServiceImpl;
import com.solnotix.core.utils.Messages;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public class BlackDuckProductStrategy extends ProductStrategy {
    public BlackDuckProductStrategy(ServiceProvider serviceProvider) {
        // With Unknown as secondary tool and a null secondary filter, hasSecondaryTool() reports
        // false for this product.
        super(serviceProvider, new BlackDuckSetupServiceImpl(serviceProvider), ProductTileEnum.BLACKDUCK,
                Collections.singletonList(ServerType.BlackDuckHub), LicensedToolsConfig.Type.Blackduck,
                LicensedToolsConfig.Type.Unknown, Messages.getMessage("ProductTile_BlackDuckTooltip"),
                Messages.getMessage("ProductTileOpenSourceAnalysis"),
                Messages.getMessage("ProductTileEnum_BlackDuckDescriptionCSSE"),
                Messages.getMessage("ProductTileEnableBlackDuck"),
                ToolStateEventFilter.BLACK_DUCK,
                null, EnumSet.of(EntitlementStateEventFilter.BLACK_DUCK));
    }

    @Override
    public boolean isEntitled(EntitlementStateEvent entitlementStateEvent) {
        return entitlementStateEvent.entitlement.isBlackDuckEntitled();
    }

    @Override
    public Map<LicensedToolsConfig.Type, Authentication> findAuthenticationType(Entitlement entitlement){
        return Collections.singletonMap(LicensedToolsConfig.Type.Blackduck, entitlement.getBlackDuckAuthentication());
    }

    @Override
    public boolean isRequiresAuthentication(LicensedToolsConfig.Type toolType) {
        // Every tool type passed in requires authentication here, including types other than
        // Blackduck.
        return true;
    }
}
